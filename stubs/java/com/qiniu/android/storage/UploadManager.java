/*
 * Stand-in for the Qiniu Android SDK's com.qiniu.android.storage.UploadManager (cloud upload).
 * The real SDK names Qiniu's fixed upload hosts and IP addresses, so this one sends the data to the
 * stub server's upload address instead, which is a setting:
 *     System.getProperty("youpin.server", "http://localhost:18765/") + "qiniu/upload?key=..&token=.."
 * as an HTTP POST whose body is the raw bytes (of the array, or of the file). The server answers 200
 * with {"key":..,"hash":..}, or an error status with {"error":..}. The upload runs on a background
 * thread; progress (through the UploadOptions' UpProgressHandler) and the completion are handed to the
 * main thread.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadManager {
	private static final int CHUNK = 16 * 1024;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public UploadManager() {
	}

	/** Uploads the bytes under key with the upload token. */
	public void put(final byte[] data, final String key, final String token,
			final UpCompletionHandler complete, final UploadOptions options) {
		if (data == null) {
			finish(complete, key, new ResponseInfo(ResponseInfo.InvalidArgument, "no data"), null);
			return;
		}
		start(new Source() {
			@Override
			public long length() {
				return data.length;
			}

			@Override
			public InputStream open() {
				return new ByteArrayInputStream(data);
			}
		}, key, token, complete, options);
	}

	/** Uploads the file at filePath under key with the upload token. */
	public void put(String filePath, String key, String token,
			UpCompletionHandler complete, UploadOptions options) {
		put(filePath == null ? null : new File(filePath), key, token, complete, options);
	}

	/** Uploads the file under key with the upload token. */
	public void put(final File file, final String key, final String token,
			final UpCompletionHandler complete, final UploadOptions options) {
		if (file == null || !file.isFile() || !file.canRead()) {
			finish(complete, key, new ResponseInfo(ResponseInfo.InvalidArgument,
					"file not readable: " + file), null);
			return;
		}
		start(new Source() {
			@Override
			public long length() {
				return file.length();
			}

			@Override
			public InputStream open() throws IOException {
				return new FileInputStream(file);
			}
		}, key, token, complete, options);
	}

	private interface Source {
		long length();

		InputStream open() throws IOException;
	}

	private void start(final Source source, final String key, final String token,
			final UpCompletionHandler complete, UploadOptions options) {
		final UploadOptions opts = options == null ? UploadOptions.defaultOptions() : options;
		new Thread("qiniu-upload") {
			@Override
			public void run() {
				upload(source, key, token, complete, opts);
			}
		}.start();
	}

	static String uploadAddress(String key, String token, Map<String, String> params)
			throws UnsupportedEncodingException {
		String base = System.getProperty("youpin.server", "http://localhost:18765/");
		StringBuilder url = new StringBuilder(base);
		url.append("qiniu/upload?key=").append(URLEncoder.encode(key == null ? "" : key, "UTF-8"));
		url.append("&token=").append(URLEncoder.encode(token == null ? "" : token, "UTF-8"));
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey() == null || e.getValue() == null) {
				continue;
			}
			url.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8"));
			url.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return url.toString();
	}

	private void upload(Source source, String key, String token,
			UpCompletionHandler complete, UploadOptions opts) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			long total = source.length();
			conn = (HttpURLConnection) new URL(uploadAddress(key, token, opts.params)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", opts.mimeType);
			conn.setFixedLengthStreamingMode(total);

			in = source.open();
			OutputStream out = conn.getOutputStream();
			byte[] buf = new byte[CHUNK];
			long sent = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				if (opts.cancellationSignal != null && opts.cancellationSignal.isCancelled()) {
					conn.disconnect();
					finish(complete, key, new ResponseInfo(ResponseInfo.Cancelled, "cancelled by user"), null);
					return;
				}
				out.write(buf, 0, n);
				sent += n;
				// 最后一块要等服务器应答才算完成，所以这里最多报到 0.95
				progress(opts.progressHandler, key, total == 0 ? 0.95 : Math.min(0.95, (double) sent / total));
			}
			out.flush();
			out.close();

			int status = conn.getResponseCode();
			// 以流式上传时，有的 HttpURLConnection 实现在 401 等状态下不给出错误内容，这时只用状态行
			String body = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
			JSONObject json = null;
			if (body != null && body.trim().length() > 0) {
				try {
					json = new JSONObject(body);
				} catch (JSONException e) {
					json = null;
				}
			}
			if (status == 200) {
				progress(opts.progressHandler, key, 1.0);
				finish(complete, key, new ResponseInfo(status, null), json);
			} else {
				String error = json != null ? json.optString("error", body)
						: ("HTTP " + status + " " + conn.getResponseMessage());
				finish(complete, key, new ResponseInfo(status, error), null);
			}
		} catch (IOException e) {
			finish(complete, key, new ResponseInfo(ResponseInfo.NetworkError, e.toString()), null);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			return bytes.toString("UTF-8");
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
