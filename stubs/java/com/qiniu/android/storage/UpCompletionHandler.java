/*
 * Stand-in for the Qiniu Android SDK's com.qiniu.android.storage.UpCompletionHandler.
 * The real SDK uploads to Qiniu's fixed hosts and IP addresses; the stand-in UploadManager uploads to
 * the stub server and calls this once per upload, on the main thread.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
	/**
	 * @param key      the key the data was uploaded under
	 * @param info     the outcome (info.isOK() when stored)
	 * @param response the server's JSON answer ({"key":..,"hash":..}) on success, else null
	 */
	void complete(String key, ResponseInfo info, JSONObject response);
}
