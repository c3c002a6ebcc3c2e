/*
 * STAND-IN for the company server's messaging endpoints (send a message, the debug log, the message
 * list), which can't be had on these machines. Installed into StandInServer by one line of its constructor.
 * - POST /mfr/message and /mfr/log: multipart/form-data; every part is kept (file parts also saved to a temporary
 *   directory); answers {"success":true}, or {"error":...} when the message text ("msg", for /mfr/message) is empty.
 * - GET /mfr/messages/<company>: stubs/data/messaging/messages.json (the contact list is PlacesEndpoints' contacts.json).
 * The FCM register/unregister posts are kept by the core (/mfr/fcm/).
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingEndpoints {
	/** One part of a multipart post. */
	public static class Part {
		public final String name;
		public final String fileName;
		public final String contentType;
		public final byte[] data;
		public File saved;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static final Map<StandInServer, MessagingEndpoints> installed = Collections.synchronizedMap(new WeakHashMap<>());

	/** The message posts received, each as its parts in the order sent. */
	public final List<List<Part>> messages = new CopyOnWriteArrayList<>();
	/** The log posts received. */
	public final List<List<Part>> logs = new CopyOnWriteArrayList<>();

	public static MessagingEndpoints of(StandInServer server) {
		return installed.get(server);
	}

	static void install(StandInServer server) {
		MessagingEndpoints endpoints = new MessagingEndpoints();
		installed.put(server, endpoints);
		server.handle("/mfr/message", (request, exchange) -> endpoints.post(request, exchange, endpoints.messages, "msg"));
		server.handle("/mfr/log", (request, exchange) -> endpoints.post(request, exchange, endpoints.logs, null));
		server.handle("/mfr/messages/", (request, exchange) -> serveData(server, exchange, "messages.json"));
	}

	private static void serveData(StandInServer server, com.sun.net.httpserver.HttpExchange exchange, String name) throws IOException {
		File file = new File(server.dataDir(), "messaging/" + name);
		StandInServer.send(exchange, 200, StandInServer.contentType(name), Files.readAllBytes(file.toPath()));
	}

	private void post(StandInServer.Received request, com.sun.net.httpserver.HttpExchange exchange, List<List<Part>> into, String required) throws IOException {
		String type = request.header("Content-Type");
		if (!"POST".equals(request.method) || type == null || !type.startsWith("multipart/form-data")) {
			StandInServer.send(exchange, 400, "application/json", "{\"error\":\"multipart/form-data POST expected\"}");
			return;
		}
		List<Part> parts = parse(request.body, boundary(type));
		into.add(parts);
		if (required != null) {
			Part part = find(parts, required);
			if (part == null || part.text().trim().isEmpty()) {
				StandInServer.send(exchange, 200, "application/json", "{\"error\":\"empty message\"}");
				return;
			}
		}
		StandInServer.send(exchange, 200, "application/json", "{\"success\":true}");
	}

	public static Part find(List<Part> parts, String name) {
		for (Part p : parts) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	private static String boundary(String contentType) {
		for (String param : contentType.split(";")) {
			param = param.trim();
			if (param.startsWith("boundary=")) {
				String b = param.substring("boundary=".length());
				return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
			}
		}
		throw new IllegalArgumentException("no boundary in " + contentType);
	}

	/** Splits a multipart/form-data body into its parts; file parts are saved to a temporary directory. */
	static List<Part> parse(byte[] body, String boundary) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int start = indexOf(body, delimiter, 0);
		File dir = null;
		while (start >= 0) {
			int headerStart = start + delimiter.length;
			if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
				break;
			}
			headerStart += 2; // CRLF
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, delimiter, headerEnd);
			if (headerEnd < 0 || next < 0) {
				throw new IOException("malformed multipart body");
			}
			Map<String, String> headers = new LinkedHashMap<>();
			for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			int dataStart = headerEnd + 4;
			int dataEnd = next - 2; // CRLF before the delimiter
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(body, dataStart, Math.max(0, dataEnd - dataStart));
			String disposition = headers.getOrDefault("content-disposition", "");
			Part part = new Part(param(disposition, "name"), param(disposition, "filename"), headers.get("content-type"), data.toByteArray());
			if (part.fileName != null) {
				if (dir == null) {
					dir = Files.createTempDirectory("standin-upload").toFile();
				}
				part.saved = new File(dir, part.name + "-" + new File(part.fileName).getName());
				Files.write(part.saved.toPath(), part.data);
			}
			parts.add(part);
			start = next;
		}
		return parts;
	}

	private static String param(String header, String name) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.startsWith(name + "=\"")) {
				return p.substring(name.length() + 2, p.length() - 1);
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
