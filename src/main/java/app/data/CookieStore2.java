package app.data;

import android.net.Uri;
import android.webkit.CookieManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The web views' cookies: wraps the WebView CookieManager and keeps the set of URLs whose pages
 * were loaded, so that their cookies can be listed and removed.
 */
public final class CookieStore2 {

	private static final Set<String> urls = new LinkedHashSet<String>();

	private CookieStore2() {}

	public static void addUrl(String url) {
		synchronized (urls) {
			urls.add(url);
		}
	}

	public static Collection<String> getUrls() {
		synchronized (urls) {
			return new ArrayList<String>(urls);
		}
	}

	public static void clearUrls() {
		synchronized (urls) {
			urls.clear();
		}
	}

	public static Collection<String> keys() {
		return getUrls();
	}

	public static Collection<String> getSources() {
		return getUrls();
	}

	public static List<String> getQueryParameterNames(Uri uri) {
		return new ArrayList<String>(uri.getQueryParameterNames());
	}

	/**
	 * Records a loaded page and writes the web cookies to storage.
	 */
	public static void flush(String url) {
		addUrl(url);
		CookieManager.getInstance().flush();
	}

	/**
	 * The web cookies the CookieManager sends to the URL, which is recorded as a source.
	 */
	public static List<Cookie> loadCookies(String url) {
		addUrl(url);
		return getCookies(url);
	}

	public static List<Cookie> getCookies(String url) {
		List<Cookie> cookies = new ArrayList<Cookie>();
		String header = CookieManager.getInstance().getCookie(url);
		if (!TextUtils.isEmpty(header)) {
			for (String pair : header.split(";")) {
				String trimmed = pair.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				int equals = trimmed.indexOf('=');
				cookies.add(equals < 0 ? new Cookie(trimmed, "") : new Cookie(trimmed.substring(0, equals), trimmed.substring(equals + 1)));
			}
		}
		return cookies;
	}

	/**
	 * Expires every web cookie of the URL and forgets the URL.
	 */
	public static void remove(String url) {
		CookieManager manager = CookieManager.getInstance();
		for (Cookie cookie : getCookies(url)) {
			manager.setCookie(url, cookie.getName() + "=; expires=Thu, 01-Jan-1970 00:00:01 GMT");
		}
		manager.flush();
		synchronized (urls) {
			urls.remove(url);
		}
	}

}
