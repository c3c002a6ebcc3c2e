package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import data.BaseHttpClient;

/** Requests as the server sees them (form, JSON and multipart bodies) and how statuses and bodies come back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {
	private HttpServer server;
	private volatile String method;
	private volatile String contentType;
	private volatile String acceptEncoding;
	private volatile byte[] requestBody;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		requestBody = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		byte[] body = ("{\"success\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8);
		if (path.equals("/gzip")) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
				gzip.write(body);
			}
			body = packed.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		int status = path.startsWith("/missing") ? 404 : 200;
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Uri uri(String path) {
		return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	@Test
	public void formPostIsUrlEncodedAndNullParamsMakeAGet() {
		HttpClient client = new HttpClient();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("company_name", "Kommun & Co");
		params.put("locale", "sv_SE");
		params.put("ort", "Åre");
		assertEquals("{\"success\":\"/register\"}", client.execute(client.createRequest(uri("/register"), params)));
		assertEquals("POST", method);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("company_name=Kommun+%26+Co&locale=sv_SE&ort=%C3%85re", new String(requestBody, StandardCharsets.UTF_8));

		client.execute(client.createRequest(uri("/report"), "{\"a\":1}"));
		assertEquals("POST", method);
		assertTrue(contentType.startsWith("application/json"));
		assertEquals("{\"a\":1}", new String(requestBody, StandardCharsets.UTF_8));

		client.execute(client.createRequest(uri("/list"), (Map<String, String>) null));
		assertEquals("GET", method);
	}

	@Test
	public void errorStatusGivesNullTextButKeepsStatusAndBody() throws IOException {
		HttpClient client = new HttpClient();
		HttpClient.HttpRequest request = client.createRequest(uri("/missing"), "{}");
		assertNull(client.execute(request));
		assertEquals(404, request.getStatus());
		assertEquals("{\"success\":\"/missing\"}", new String(request.getBody(), StandardCharsets.UTF_8));
		assertTrue(HttpClient.isSuccess(204));
		assertTrue(!HttpClient.isSuccess(404));

		HttpClient.HttpRequest unreachable = client.get(Uri.parse("http://127.0.0.1:1/none"), null);
		assertNull(client.execute(unreachable));
		assertEquals(-1, unreachable.getStatusCode());
	}

	@Test
	public void multipartPostCarriesEveryPartBetweenBoundaries() throws IOException {
		MultipartBody body = new MultipartBody();
		body.addPart(new TextPart("message", "Hej på dig", StandardCharsets.UTF_8));
		InputStream image = new ByteArrayInputStream(new byte[] {1, 2, 3});
		body.addPart(new FilePart("image", image, "photo.jpg", "image/jpeg"));

		HttpResult.HttpResponse response = new HttpClient().post(uri("/post"), null, body);
		assertEquals(200, response.getStatusCode());
		assertEquals("{\"success\":\"/post\"}", response.getBody());

		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		String sent = new String(requestBody, StandardCharsets.ISO_8859_1);
		String[] sections = sent.split("--" + boundary, -1);
		// "", two parts, and the closing "--\r\n"
		assertEquals(4, sections.length);
		assertTrue(sections[1].contains("name=\"message\""));
		assertTrue(new String(requestBody, StandardCharsets.UTF_8).contains("\r\n\r\nHej på dig\r\n"));
		assertTrue(sections[2].contains("filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n\u0001\u0002\u0003\r\n"));
		assertEquals("--\r\n", sections[3]);
	}

	@Test
	public void aFileStreamThatFailsPartwayFailsThePost() {
		InputStream broken = new InputStream() {
			private int sent;

			@Override
			public int read() throws IOException {
				if (sent++ < 3) {
					return sent;
				}
				throw new IOException("Connection reset");
			}
		};
		MultipartBody body = new MultipartBody();
		body.addPart(new FilePart("image", broken, "photo.jpg", "image/jpeg"));

		assertThrows(IOException.class, () -> new HttpClient().post(uri("/post"), null, body));
		assertNull(requestBody);
	}

	@Test
	public void storeHooksRunAndGzipBodiesAreUnpackedAsync() {
		AtomicReference<String> prepared = new AtomicReference<>();
		BaseHttpClient store = new BaseHttpClient(RuntimeEnvironment.getApplication()) {
			@Override
			public void configureConnection(java.net.HttpURLConnection connection) {
				super.configureConnection(connection);
				prepared.set(connection.getURL().getPath());
			}
		};
		HttpClient client = new HttpClient(store);
		AtomicReference<String> result = new AtomicReference<>();
		AtomicReference<Boolean> done = new AtomicReference<>(false);
		client.execute(client.createRequest(uri("/gzip"), new LinkedHashMap<>()), (value) -> {
			result.set(value);
			done.set(true);
		});
		long end = System.currentTimeMillis() + 5000;
		while (!done.get() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertEquals("/gzip", prepared.get());
		assertEquals("gzip", acceptEncoding);
		assertEquals("{\"success\":\"/gzip\"}", result.get());
	}
}
