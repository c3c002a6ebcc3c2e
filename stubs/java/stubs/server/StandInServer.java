/*
 * STAND-IN for the company's server (the app's plugin registry and its other endpoints), which can't be had
 * on these machines. A JDK HttpServer on the loopback interface, on a free or given port. It serves the data
 * files under stubs/data (the plugin list is the concatenation of stubs/data/plugins/*.json, in name order),
 * keeps every request it receives (received()), and lets each area install its own endpoints.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class StandInServer {
	/** The company name the app sends by default (string resource default_company_name). */
	public static final String COMPANY = "kommun";

	/** One request as the server received it. */
	public static class Received {
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Received(HttpExchange exchange, byte[] body) {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			query = exchange.getRequestURI().getRawQuery();
			headers = new LinkedHashMap<>(exchange.getRequestHeaders());
			this.body = body;
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The fields of an application/x-www-form-urlencoded body. */
		public Map<String, String> form() {
			Map<String, String> fields = new LinkedHashMap<>();
			for (String pair : bodyText().split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
			return fields;
		}
	}

	/** An endpoint: answers one request. */
	public interface Handler {
		void handle(Received request, HttpExchange exchange) throws IOException;
	}

	private final File dataDir;
	private final HttpServer server;
	private final List<Received> received = new CopyOnWriteArrayList<>();
	private final Map<String, Handler> handlers = Collections.synchronizedMap(new LinkedHashMap<>());

	public StandInServer(int port) throws IOException {
		this(port, new File(System.getProperty("stubs.data", "stubs/data")).getAbsoluteFile());
	}

	public StandInServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::dispatch);
		installCore();
		// each area's endpoints, one line each: XxxEndpoints.install(this);
		MessagingEndpoints.install(this);
		PlacesEndpoints.install(this);
		JseEndpoints.install(this);
		StatisticsEndpoints.install(this);
		AuthEndpoints.install(this);
		WebEndpoints.install(this);
		HostUiEndpoints.install(this);
	}

	/** The stand-in's base URL, as the app's server preference takes it (no trailing slash). */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public File dataDir() {
		return dataDir;
	}

	/** Every request received so far, oldest first. */
	public List<Received> received() {
		return new ArrayList<>(received);
	}

	/** The requests received for one path, oldest first. */
	public List<Received> received(String path) {
		List<Received> list = new ArrayList<>();
		for (Received r : received) {
			if (r.path.equals(path)) {
				list.add(r);
			}
		}
		return list;
	}

	/** Installs an endpoint for a path; a path ending in '/' also takes every path below it. */
	public void handle(String path, Handler handler) {
		handlers.put(path, handler);
	}

	private void installCore() {
		// the plugin list: plugin_registry_uri = %1$s/mfr/plugins/%2$s
		handle("/mfr/plugins/", (request, exchange) -> {
			String company = request.path.substring("/mfr/plugins/".length());
			if (!COMPANY.equals(company)) {
				send(exchange, 404, "text/plain", "unknown company");
				return;
			}
			send(exchange, 200, "application/json", pluginList());
		});
		// remoteConfigUrl = %1$s/mfr/config (the app ignores the answer)
		handle("/mfr/config", (request, exchange) -> send(exchange, 200, "application/json", "{}"));
		// fcm_register_url / fcm_unregister_url = %1$s/mfr/fcm/register|unregister: the posts stay in received()
		handle("/mfr/fcm/", (request, exchange) -> send(exchange, 200, "application/json", "{\"success\":true}"));
	}

	/** {"plugins":[...]}: the entries of every stubs/data/plugins/*.json file, in file-name order. */
	public String pluginList() throws IOException {
		JSONArray all = new JSONArray();
		File[] files = new File(dataDir, "plugins").listFiles((dir, name) -> name.endsWith(".json"));
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				try {
					JSONArray part = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					for (int i = 0; i < part.length(); i++) {
						all.put(part.get(i));
					}
				} catch (org.json.JSONException e) {
					throw new IOException(f + ": " + e.getMessage(), e);
				}
			}
		}
		// "{server}" in an entry stands for this server's base URL (plugin params need whole URLs)
		return "{\"plugins\":" + all.toString().replace("{server}", baseUrl().replace("/", "\\/")) + "}";
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			Received request = new Received(exchange, readAll(exchange.getRequestBody()));
			received.add(request);
			Handler handler = findHandler(request.path);
			if (handler != null) {
				handler.handle(request, exchange);
			} else {
				serveFile(request, exchange);
			}
		} catch (RuntimeException | IOException e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private Handler findHandler(String path) {
		synchronized (handlers) {
			Handler best = null;
			int bestLength = -1;
			for (Map.Entry<String, Handler> e : handlers.entrySet()) {
				String key = e.getKey();
				boolean match = key.endsWith("/") ? path.startsWith(key) : path.equals(key);
				if (match && key.length() > bestLength) {
					best = e.getValue();
					bestLength = key.length();
				}
			}
			return best;
		}
	}

	/** GET of a data file: stubs/data/PATH. */
	private void serveFile(Received request, HttpExchange exchange) throws IOException {
		File file = new File(dataDir, request.path).getCanonicalFile();
		if (!file.getPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found: " + request.path);
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	public static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		if (n.endsWith(".xml") || n.endsWith(".rss") || n.endsWith(".atom")) return "application/xml; charset=utf-8";
		if (n.endsWith(".html")) return "text/html; charset=utf-8";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".mp4")) return "video/mp4";
		return "application/octet-stream";
	}

	public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Runs the stand-in on its own: StandInServer [port]. */
	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
		System.out.println("stand-in server at " + s.baseUrl());
	}
}
