package app.data;

import java.net.HttpCookie;
import java.util.Locale;

/**
 * An HTTP cookie with the fields of java.net.HttpCookie (which is final), plus the source it was
 * read from. A max age is in seconds; -1 means no expiry was given.
 */
public class Cookie {

	private final String name;
	private String value;
	private String domain;
	private String path;
	private long maxAge = -1;
	private boolean secure;
	private int version;
	private String comment;
	private String commentUrl;
	private String portlist;
	private boolean httpOnly;
	private String source;

	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public static Cookie from(HttpCookie httpCookie) {
		Cookie cookie = new Cookie(httpCookie.getName(), httpCookie.getValue());
		cookie.domain = httpCookie.getDomain();
		cookie.path = httpCookie.getPath();
		cookie.maxAge = httpCookie.getMaxAge();
		cookie.secure = httpCookie.getSecure();
		cookie.version = httpCookie.getVersion();
		cookie.comment = httpCookie.getComment();
		cookie.commentUrl = httpCookie.getCommentURL();
		cookie.portlist = httpCookie.getPortlist();
		cookie.httpOnly = httpCookie.isHttpOnly();
		return cookie;
	}

	/**
	 * True when the host is the domain (a leading dot ignored) or lies below it.
	 */
	public static boolean domainMatches(String domain, String host) {
		if (domain == null || host == null) {
			return false;
		}
		String bare = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase(Locale.ROOT);
		String lowerHost = host.toLowerCase(Locale.ROOT);
		return !bare.isEmpty() && (lowerHost.equals(bare) || lowerHost.endsWith("." + bare));
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getComment() {
		return comment;
	}

	public String getCommentUrl() {
		return commentUrl;
	}

	public String getPortlist() {
		return portlist;
	}

	public boolean isHttpOnly() {
		return httpOnly;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * As for HttpCookie: the same name and domain, ignoring case, and the same path.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Cookie)) {
			return false;
		}
		Cookie cookie = (Cookie) other;
		return name.equalsIgnoreCase(cookie.name)
				&& (domain == null ? cookie.domain == null : domain.equalsIgnoreCase(cookie.domain))
				&& (path == null ? cookie.path == null : path.equals(cookie.path));
	}

	@Override
	public int hashCode() {
		return name.toLowerCase(Locale.ROOT).hashCode()
				+ (domain == null ? 0 : domain.toLowerCase(Locale.ROOT).hashCode())
				+ (path == null ? 0 : path.hashCode());
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

}
