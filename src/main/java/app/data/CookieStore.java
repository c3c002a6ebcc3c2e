package app.data;

import java.net.URI;
import java.util.List;

/**
 * Persistent cookie storage behind the app's CookieHandler.
 */
public interface CookieStore {

	List<Cookie> getCookies(URI uri);

	void saveCookie(URI uri, Cookie cookie);

}
