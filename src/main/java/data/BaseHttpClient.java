package data;

import android.content.Context;

import java.net.HttpURLConnection;

import app.data.CacheStore;

/**
 * The app's connection settings for its own server: each connection asks for a gzip body (which
 * the readers unpack). Subclasses add their own settings in configureConnection.
 */
public class BaseHttpClient implements CacheStore {

	protected final Context context;

	public BaseHttpClient(Context context) {
		this.context = context;
	}

	public void configureConnection(HttpURLConnection connection) {
		connection.setRequestProperty("Accept-Encoding", "gzip");
	}

	@Override
	public void prepare(HttpURLConnection connection) {
		configureConnection(connection);
	}

	@Override
	public void onResponse(HttpURLConnection connection) {
	}

}
