/*
 * Stand-in for the Qiniu Android SDK's com.qiniu.android.storage.UploadOptions.
 * The real SDK uploads to Qiniu's fixed hosts and IP addresses; the stand-in UploadManager uploads to
 * the stub server and uses only the progress handler of these options (the app passes null for the rest).
 */
package com.qiniu.android.storage;

import java.util.Map;

public final class UploadOptions {
	final UpProgressHandler progressHandler;

	public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
			UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
		this.progressHandler = progressHandler;
	}
}
