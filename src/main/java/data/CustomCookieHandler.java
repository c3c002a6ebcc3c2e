package data;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.data.Cookie;
import app.data.CookieStore;

/**
 * The default CookieHandler of the app's HTTP connections, keeping cookies in a CookieStore.
 * Without a policy a cookie is accepted from the host it names, or with no domain from any host
 * (it then belongs to that host only).
 */
public class CustomCookieHandler extends CookieHandler {

	private final CookieStore store;
	private final CookiePolicy policy;

	public CustomCookieHandler(CookieStore store, CookiePolicy policy) {
		this.store = store;
		this.policy = policy;
	}

	public CookieStore getStore() {
		return store;
	}

	/**
	 * One Cookie header with the stored cookies whose path covers the request path.
	 */
	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		String requestPath = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		StringBuilder header = new StringBuilder();
		for (Cookie cookie : store.getCookies(uri)) {
			if (cookie.getPath() != null && !requestPath.startsWith(cookie.getPath())) {
				continue;
			}
			if (header.length() > 0) {
				header.append("; ");
			}
			header.append(cookie.getName()).append('=').append(cookie.getValue());
		}
		if (header.length() == 0) {
			return Collections.emptyMap();
		}
		return Collections.singletonMap("Cookie", Collections.singletonList(header.toString()));
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
			String name = entry.getKey();
			if (name == null || !(name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
				continue;
			}
			for (String value : entry.getValue()) {
				List<HttpCookie> parsed;
				try {
					parsed = HttpCookie.parse(value);
				} catch (IllegalArgumentException e) {
					continue;
				}
				for (HttpCookie httpCookie : parsed) {
					if (accepts(uri, httpCookie)) {
						store.saveCookie(uri, Cookie.from(httpCookie));
					}
				}
			}
		}
	}

	private boolean accepts(URI uri, HttpCookie cookie) {
		if (policy != null) {
			return policy.shouldAccept(uri, cookie);
		}
		return cookie.getDomain() == null || Cookie.domainMatches(cookie.getDomain(), uri.getHost());
	}

}
