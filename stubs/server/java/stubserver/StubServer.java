// Stand-in for the app's backend: a small HTTP server (JDK HttpServer + Gson) serving every URL of
// MyConstant, the Qiniu upload stand-in, uploaded files, placeholder images and detail pages.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubServer {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static HttpServer running;
	private static byte[] placeholder;

	private final Backend backend;
	private final String basePath;

	private StubServer(Backend backend, String basePath) { this.backend = backend; this.basePath = basePath; }

	/** The app's base address (system property youpin.server), always ending with "/". */
	static String base() {
		String b = System.getProperty("youpin.server", "http://localhost:18765/");
		return b.endsWith("/") ? b : b + "/";
	}

	static Path seedFile() {
		String prop = System.getProperty("stub.seed");
		if (prop != null) return Paths.get(prop);
		Path dir = Paths.get("").toAbsolutePath();
		for (Path d = dir; d != null; d = d.getParent()) {
			Path f = d.resolve("stubs/server/seed.json");
			if (Files.isRegularFile(f)) return f;
		}
		return Paths.get("stubs/server/seed.json");
	}

	private static HttpServer start() throws Exception {
		URI uri = URI.create(base());
		int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
		Path seed = seedFile();
		if (!Files.isRegularFile(seed)) throw new IllegalStateException("seed file not found: " + seed.toAbsolutePath() + " (set -Dstub.seed=...)");
		StubServer handler = new StubServer(new Backend(base(), seed), uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath());
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
		server.createContext("/", ex -> {
			try { handler.handle(ex); }
			catch (Throwable t) {
				t.printStackTrace();
				try { handler.send(ex, 200, "application/json; charset=utf-8", GSON.toJson(Backend.fail("服务器错误：" + t)).getBytes(StandardCharsets.UTF_8)); }
				catch (IOException ignored) { }
			} finally { ex.close(); }
		});
		server.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
		server.start();
		System.out.println("[stub-server] stand-in backend listening on " + base() + " (port " + port + ")");
		return server;
	}

	/** Starts the server once per JVM; returns quietly if a running copy already holds the port. */
	public static synchronized void ensureStarted() {
		if (running != null) return;
		try {
			running = start();
		} catch (BindException e) {
			System.out.println("[stub-server] port in use, assuming a running copy at " + base());
		} catch (Exception e) {
			if (e.getCause() instanceof BindException) return;
			throw new IllegalStateException("stub server failed to start", e);
		}
	}

	public static void main(String[] args) throws Exception {
		synchronized (StubServer.class) { running = start(); }
		new CountDownLatch(1).await();
	}

	// ---- HTTP ----
	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith(basePath)) { json(ex, 404, Backend.fail("未知地址")); return; }
		String rel = path.substring(basePath.length());
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
		if (rel.equals("qiniu/upload")) { upload(ex, p); return; }
		if (rel.startsWith("files/")) { file(ex, rel.substring(6)); return; }
		if (rel.startsWith("detail/")) {
			String[] parts = rel.split("/");
			String html = parts.length == 3 ? backend.detailPage(parts[1], Backend.num(parts[2].replace(".html", ""), -1)) : null;
			if (html == null) html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>内容不存在</p></body></html>";
			send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (rel.equals("app/download/" + backend.apkName())) {
			send(ex, 200, "application/vnd.android.package-archive", "youpinyouke stand-in apk".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0) parseForm(new String(body, StandardCharsets.ISO_8859_1), charsetOf(ex.getRequestHeaders().getFirst("Content-Type")), p);
		JsonObject answer = backend.call(rel, p);
		if (answer == null) json(ex, 404, Backend.fail("未知接口：" + rel));
		else json(ex, 200, answer);
	}

	private void upload(HttpExchange ex, Map<String, String> p) throws IOException {
		// Unlike Qiniu's form upload, which sends the file, token and key as fields of a multipart
		// POST, this treats the whole raw request body as the file and reads token and key from
		// the query string. The token is only looked up in backend.qiniuTokens, while Qiniu checks
		// the signed token's access key, signature and deadline. An empty or absent key falls back
		// to the content hash.
		byte[] data = ex.getRequestBody().readAllBytes();
		String token = p.getOrDefault("token", "");
		String hash = etag(data);
		String key = p.getOrDefault("key", "").isEmpty() ? hash : p.get("key");
		synchronized (backend) {
			if (!backend.qiniuTokens.contains(token)) { json(ex, 401, Backend.obj("error", "bad token")); return; }
			backend.files.put(key, data);
		}
		json(ex, 200, Backend.obj("key", key, "hash", hash));
	}

	private void file(HttpExchange ex, String key) throws IOException {
		byte[] data;
		synchronized (backend) { data = backend.files.get(key); }
		if (data == null) { send(ex, 200, "image/png", placeholder()); return; }
		String k = key.toLowerCase();
		String type = k.endsWith(".png") ? "image/png" : k.endsWith(".jpg") || k.endsWith(".jpeg") ? "image/jpeg"
				: k.endsWith(".gif") ? "image/gif" : "application/octet-stream";
		send(ex, 200, type, data);
	}

	private void json(HttpExchange ex, int status, JsonObject o) throws IOException {
		send(ex, status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) for (String part : contentType.split(";")) {
			String t = part.trim();
			if (t.toLowerCase().startsWith("charset=")) try { return Charset.forName(t.substring(8).replace("\"", "")); } catch (Exception ignored) { }
		}
		return StandardCharsets.UTF_8;
	}

	private static void parseForm(String raw, Charset cs, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), val = eq < 0 ? "" : pair.substring(eq + 1);
			try { into.put(URLDecoder.decode(k, cs), URLDecoder.decode(val, cs)); } catch (IllegalArgumentException ignored) { }
		}
	}

	/** Qiniu-style etag of a small file: urlsafe base64 of 0x16 + SHA-1. */
	private static String etag(byte[] data) {
		try {
			// Every input gets the single-block form here. Qiniu uses this form only for data up
			// to 4 MB; larger data gets prefix 0x96 and the SHA-1 of the joined 4 MB block SHA-1s.
			// So hashes of large uploads differ from the real service.
			byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
			byte[] out = new byte[21];
			out[0] = 0x16;
			System.arraycopy(sha, 0, out, 1, 20);
			return Base64.getUrlEncoder().encodeToString(out);
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	/** A plain 200x100 PNG in one colour, written by hand. */
	static synchronized byte[] placeholder() {
		if (placeholder != null) return placeholder;
		int w = 200, h = 100;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) { raw[i++] = (byte) 0xF2; raw[i++] = (byte) 0xC0; raw[i++] = (byte) 0x8C; }
		}
		Deflater def = new Deflater();
		def.setInput(raw);
		def.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!def.finished()) z.write(buf, 0, def.deflate(buf));
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w); d.writeInt(h); d.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return placeholder = png.toByteArray();
		} catch (IOException e) { throw new IllegalStateException(e); }
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
