// Stand-in for the app's backend API: the HTTP front (loopback only) of the in-memory Backend, plus placeholder media.
package com.fenberen.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
	private static final byte[] MP4 = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
	private static final byte[] M3U8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-ENDLIST\n"
			.getBytes(StandardCharsets.US_ASCII);
	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	private final HttpServer http;
	private final ExecutorService pool;
	private final Backend backend;

	private ApiServer(HttpServer http, ExecutorService pool, Backend backend) {
		this.http = http;
		this.pool = pool;
		this.backend = backend;
	}

	/** Starts the server on 127.0.0.1:port (0 = any free port). Token lifetime: system property fenberen.api.tokenTtl (seconds). */
	public static ApiServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			Backend backend = new Backend("http://127.0.0.1:" + http.getAddress().getPort() + "/",
					new String(resource("/catalogue.json"), StandardCharsets.UTF_8), Long.getLong("fenberen.api.tokenTtl", 86400));
			byte[] png = resource("/placeholder.png");
			http.createContext("/", ex -> serve(ex, backend, png));
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "fenberen-api");
				t.setDaemon(true);
				return t;
			});
			http.setExecutor(pool);
			http.start();
			return new ApiServer(http, pool, backend);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() { return http.getAddress().getPort(); }

	/** The push ids (device id to push id) that the server holds for the user of a session token. */
	public Map<String, String> pushIds(String token) { return backend.pushIds(token); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		ApiServer s = start(Integer.getInteger("fenberen.api.port", 8089));
		System.out.println("Fenberen API stand-in listening on http://127.0.0.1:" + s.port() + "/");
	}

	private static void serve(HttpExchange ex, Backend backend, byte[] png) throws IOException {
		try {
			String path = decode(ex.getRequestURI().getRawPath().replaceFirst("^/+", ""));
			String query = ex.getRequestURI().getRawQuery();
			if (path.startsWith("media/")) {
				Map<String, String> q = form(query == null ? "" : query);
				String[] seg = path.split("/");
				if (seg.length > 2 && seg[1].equals("img")) send(ex, 200, "image/png", png);
				else if (seg.length == 4 && seg[1].equals("stream")) {
					String name = seg[3].replaceFirst("\\..*$", "");
					int track;
					try {
						track = Integer.parseInt(name.replace("-20s", ""));
					} catch (NumberFormatException e) {
						track = -1;
					}
					boolean hls = seg[3].endsWith(".m3u8");
					if (backend.mayStream(q.getOrDefault("token", ""), seg[2], track, name.endsWith("-20s")))
						send(ex, 200, hls ? "application/vnd.apple.mpegurl" : "video/mp4", hls ? M3U8 : MP4);
					else send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.US_ASCII));
				} else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			if (query != null) path += "?" + decode(query);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = null;
			if ((type != null && type.toLowerCase().contains("json")) || body.startsWith("{")) {
				try {
					params = new LinkedHashMap<>();
					flatten("", Json.parse(body), params);
				} catch (RuntimeException e) {
					params = null;
				}
			}
			if (params == null) params = form(body);
			send(ex, 200, "application/json; charset=utf-8", Json.write(backend.handle(path, params)).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 200, "application/json; charset=utf-8", "{\"error\":\"-1\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** JSON bodies become the same flat keys as the form bodies: a[b], a[0]. */
	private static void flatten(String key, Object v, Map<String, String> out) {
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				flatten(key.isEmpty() ? String.valueOf(e.getKey()) : key + "[" + e.getKey() + "]", e.getValue(), out);
		} else if (v instanceof List) {
			List<?> l = (List<?>) v;
			for (int i = 0; i < l.size(); i++) flatten(key + "[" + i + "]", l.get(i), out);
		} else if (v != null) {
			out.putIfAbsent(key, v instanceof Double && (Double) v % 1 == 0 ? String.valueOf(((Double) v).longValue()) : String.valueOf(v));
		}
	}

	/** Form bodies: keys trimmed, first occurrence wins, Gson's \\uXXXX escapes undone. */
	private static Map<String, String> form(String body) {
		Map<String, String> out = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = decode((eq < 0 ? pair : pair.substring(0, eq)).replace('+', ' ')).trim();
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1).replace('+', ' '));
			Matcher m = UNICODE.matcher(v);
			StringBuilder b = new StringBuilder();
			while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
			m.appendTail(b);
			if (!k.isEmpty()) out.putIfAbsent(k, b.toString());
		}
		return out;
	}

	/** Percent-decoding that leaves malformed escapes as they are. */
	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!head) os.write(body);
		}
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
			if (in == null) throw new IOException("missing resource " + name);
			return in.readAllBytes();
		}
	}
}
