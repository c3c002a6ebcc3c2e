package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.data.Cookie;
import app.data.CookieDatabase;
import app.data.HttpClient;

/** Cookies set by a server are stored in the cookie database and sent back on later requests, by domain and path. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomCookieHandlerTest {
	private HttpServer server;
	private CookieHandler previous;
	private volatile String cookieHeader;

	@Before
	public void setUp() throws IOException {
		previous = CookieHandler.getDefault();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
			if (exchange.getRequestURI().getPath().equals("/login")) {
				exchange.getResponseHeaders().add("Set-Cookie", "DEVICE_TOKEN=abc123; Max-Age=3600; Path=/");
				exchange.getResponseHeaders().add("Set-Cookie", "area=x; Max-Age=3600; Path=/private");
				exchange.getResponseHeaders().add("Set-Cookie", "foreign=y; Max-Age=3600; Domain=other.example");
				exchange.getResponseHeaders().add("Set-Cookie", "tls=z; Max-Age=3600; Secure");
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		CookieHandler.setDefault(previous);
	}

	@Test
	public void serverCookiesAreStoredAndSentBack() {
		CookieDatabase database = new CookieDatabase(RuntimeEnvironment.getApplication(), "net_context");
		CustomCookieHandler handler = new CustomCookieHandler(database, null);
		CookieHandler.setDefault(handler);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		HttpClient client = new HttpClient();

		client.execute(client.get(Uri.parse(base + "/login"), null));
		assertNull(cookieHeader);

		client.execute(client.get(Uri.parse(base + "/list"), null));
		// no foreign-domain cookie, no secure cookie over http, and the /private cookie only below /private
		assertEquals("DEVICE_TOKEN=abc123", cookieHeader);
		client.execute(client.get(Uri.parse(base + "/private/page"), null));
		assertTrue(cookieHeader.contains("DEVICE_TOKEN=abc123"));
		assertTrue(cookieHeader.contains("area=x"));

		List<Cookie> stored = handler.getStore().getCookies(URI.create(base));
		assertEquals(2, stored.size());
	}

	@Test
	public void domainMatchesHostAndItsSubdomainsOnly() {
		assertTrue(Cookie.domainMatches("example.se", "example.se"));
		assertTrue(Cookie.domainMatches(".example.se", "www.Example.se"));
		assertFalse(Cookie.domainMatches("example.se", "badexample.se"));
		assertFalse(Cookie.domainMatches("www.example.se", "example.se"));
		assertFalse(Cookie.domainMatches(null, "example.se"));
	}
}
