/*
 * Charset constants for UTF-8 and ASCII, looked up once when the class loads.
 */
package util;

import java.nio.charset.Charset;

public final class Charsets {
	public static final Charset utf8 = Charset.forName("UTF-8");
	public static final Charset ascii = Charset.forName("ASCII");
}
