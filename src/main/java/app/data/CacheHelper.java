package app.data;

import android.content.Context;
import android.net.http.HttpResponseCache;

import app.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * The app-wide HTTP response cache that HttpURLConnection uses.
 */
public final class CacheHelper {

	private static File cacheDir;
	private static long cacheLimit;

	private CacheHelper() {}

	public static synchronized void install(Context context, String dirName, long maxSize) throws IOException {
		cacheDir = new File(context.getCacheDir(), dirName);
		cacheLimit = maxSize;
		HttpResponseCache.install(cacheDir, maxSize);
	}

	/**
	 * Deletes every cached response and starts again with an empty cache of the same size.
	 */
	public static synchronized void clear() {
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache == null) {
			return;
		}
		try {
			cache.delete();
			HttpResponseCache.install(cacheDir, cacheLimit);
		} catch (IOException e) {
			Logger.error("Could not clear the HTTP cache", e);
		}
	}

	public static File getCacheDir() {
		return cacheDir;
	}

	public static long getCacheLimit() {
		return cacheLimit;
	}

}
