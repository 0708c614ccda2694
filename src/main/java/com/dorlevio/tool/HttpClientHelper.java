/*
 * Blocking form POST over HttpURLConnection. HttpPost encodes the parameter list with encode,
 * sends it with a fixed Content-Length, and rejects statuses outside 2xx. It then decodes the body
 * with the charset that charset finds in the Content-Type. The connection is disconnected in
 * finally on every path, and all network work happens on the calling thread.
 */
package com.dorlevio.tool;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 网络工具类：阻塞式的表单 POST（UTF-8），须在子线程里调用。
 */
public class HttpClientHelper {
	/**
	 * Timeouts are in milliseconds: 10 s to connect and 15 s between reads. When one expires, an
	 * IOException is thrown.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * 以 application/x-www-form-urlencoded 提交 params，返回响应正文。
	 * 非 2xx 的状态码按协议错误抛出 ClientProtocolException。
	 */
	public String HttpPost(String url, List<NameValuePair> params)
			throws ClientProtocolException, IOException {
		byte[] body = encode(params).getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so it is streamed with a fixed Content-Length
			// rather than buffered by the connection.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int code = conn.getResponseCode();
			// For example, a 404 or a 500 throws here before any body is read.
			if (code < 200 || code >= 300) {
				throw new ClientProtocolException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException.
			return new String(bytes.toByteArray(), charset(conn.getContentType()));
		} finally {
			conn.disconnect();
		}
	}

	/** name1=value1&name2=value2，按 UTF-8 编码 */
	private static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder turns a space into + and escapes non-ASCII as UTF-8 percent codes;
				// for example, name "a b" and value "1&2" give a+b=1%262.
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				// A null value still sends its name followed by =, with an empty value.
				if (pair.getValue() != null) {
					sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
		}
		return sb.toString();
	}

	/** 取 Content-Type 里的 charset，没有就用 UTF-8 */
	private static String charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					// Example: text/html; charset="GBK" yields GBK. substring(8) skips the eight
					// characters of charset=, and the quotes are then removed.
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
