/*
 * Stand-in for the Qiniu Android SDK's com.qiniu.android.storage.UploadManager (cloud upload).
 * The real SDK names Qiniu's fixed upload hosts and IP addresses, so this one sends the data to the
 * stub server's upload address instead, which is a setting:
 *     System.getProperty("youpin.server", "http://localhost:18765/") + "qiniu/upload?key=..&token=.."
 * as an HTTP POST whose body is the raw bytes (of the array, or of the file at a path). The server answers 200
 * with {"key":..,"hash":..}, or an error status with {"error":..}. The upload runs on a background
 * thread; progress (through the UploadOptions' UpProgressHandler; its other options are not used) and the completion are handed to the
 * main thread.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadManager {
	private static final int CHUNK = 16 * 1024;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public UploadManager() {
	}

	/** Uploads the bytes under key with the upload token. */
	public void put(final byte[] data, final String key, final String token,
			final UpCompletionHandler complete, UploadOptions options) {
		final UpProgressHandler progress = options == null ? null : options.progressHandler;
		new Thread("qiniu-upload") {
			@Override
			public void run() {
				upload(data, key, token, complete, progress);
			}
		}.start();
	}

	/** Uploads the file at filePath under key with the upload token. */
	public void put(final String filePath, final String key, final String token,
			final UpCompletionHandler complete, UploadOptions options) {
		final UpProgressHandler progress = options == null ? null : options.progressHandler;
		new Thread("qiniu-upload") {
			@Override
			public void run() {
				try {
					upload(readAll(new FileInputStream(filePath)), key, token, complete, progress);
				} catch (IOException e) {
					finish(complete, key, new ResponseInfo(ResponseInfo.NetworkError, e.toString()), null);
				}
			}
		}.start();
	}

	private void upload(byte[] data, String key, String token,
			UpCompletionHandler complete, UpProgressHandler progressHandler) {
		HttpURLConnection conn = null;
		try {
			String base = System.getProperty("youpin.server", "http://localhost:18765/");
			conn = (HttpURLConnection) new URL(base + "qiniu/upload?key=" + URLEncoder.encode(key, "UTF-8")
					+ "&token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode(data.length);

			OutputStream out = conn.getOutputStream();
			for (int sent = 0; sent < data.length; sent += CHUNK) {
				int n = Math.min(CHUNK, data.length - sent);
				out.write(data, sent, n);
				// 最后一块要等服务器应答才算完成，所以这里最多报到 0.95
				progress(progressHandler, key, Math.min(0.95, (double) (sent + n) / data.length));
			}
			out.close();

			int status = conn.getResponseCode();
			// 以流式上传时，有的 HttpURLConnection 实现在 401 等状态下不给出错误内容，这时只用状态行
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = in == null ? "" : new String(readAll(in), "UTF-8");
			JSONObject json = null;
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				json = null;
			}
			if (status == 200) {
				progress(progressHandler, key, 1.0);
				finish(complete, key, new ResponseInfo(status, null), json);
			} else {
				String error = json != null ? json.optString("error", body)
						: ("HTTP " + status + " " + conn.getResponseMessage());
				finish(complete, key, new ResponseInfo(status, error), null);
			}
		} catch (IOException e) {
			finish(complete, key, new ResponseInfo(ResponseInfo.NetworkError, e.toString()), null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	private void progress(final UpProgressHandler handler, final String key, final double percent) {
		if (handler == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.progress(key, percent);
			}
		});
	}

	private void finish(final UpCompletionHandler complete, final String key,
			final ResponseInfo info, final JSONObject response) {
		if (complete == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				complete.complete(key, info, response);
			}
		});
	}
}
