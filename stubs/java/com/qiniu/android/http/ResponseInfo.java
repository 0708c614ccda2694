/*
 * Stand-in for the Qiniu Android SDK's com.qiniu.android.http.ResponseInfo.
 * The real SDK uploads to Qiniu's fixed hosts and IP addresses; this stand-in uploads to the stub
 * server instead (see com.qiniu.android.storage.UploadManager), and this class carries the outcome
 * of one such upload: the HTTP status (or a negative code when no answer came) and the error text.
 */
package com.qiniu.android.http;

public final class ResponseInfo {
	/** 没有得到服务器的应答（网络错误、读写失败） */
	public static final int NetworkError = -1;

	/** HTTP 状态码，或上面的负数 */
	public final int statusCode;
	/** 出错时的说明，成功时为 null */
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}
}
