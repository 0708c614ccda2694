/*
 * Stand-in for the Qiniu Android SDK's com.qiniu.android.storage.UpProgressHandler.
 * The real SDK uploads to Qiniu's fixed hosts and IP addresses; the stand-in UploadManager uploads to
 * the stub server and reports the share of bytes sent through this, on the main thread.
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {
	/**
	 * @param key     the key being uploaded
	 * @param percent the share sent so far, from 0 to 1
	 */
	void progress(String key, double percent);
}
