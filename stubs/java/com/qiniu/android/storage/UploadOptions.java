/*
 * Stand-in for the Qiniu Android SDK's com.qiniu.android.storage.UploadOptions.
 * The real SDK uploads to Qiniu's fixed hosts and IP addresses; the stand-in UploadManager uploads to
 * the stub server and uses these options: extra parameters (sent as query parameters), the MIME type
 * (sent as Content-Type), the progress handler and the cancellation signal. checkCrc is kept but not
 * used: the stub server checks nothing.
 */
package com.qiniu.android.storage;

import java.util.HashMap;
import java.util.Map;

public final class UploadOptions {
	final Map<String, String> params;
	final String mimeType;
	final boolean checkCrc;
	final UpProgressHandler progressHandler;
	final UpCancellationSignal cancellationSignal;

	public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
			UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
		this.params = params == null ? new HashMap<String, String>() : params;
		this.mimeType = mimeType == null || mimeType.equals("") ? "application/octet-stream" : mimeType;
		this.checkCrc = checkCrc;
		this.progressHandler = progressHandler;
		this.cancellationSignal = cancellationSignal;
	}

	static UploadOptions defaultOptions() {
		return new UploadOptions(null, null, false, null, null);
	}
}
