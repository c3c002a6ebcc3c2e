/*
 * A request built from a URI and a cache-store body, with fixed values for everything else.
 */
package app.transaction;

import android.net.Uri;

import app.data.CacheStore;

public class SimpleRequest implements Request {
	
	private Uri uri;
	private CacheStore body;
	private byte[] data;
	/**
	 * Method and content type have no setters here, so their getters always report these defaults;
	 * data stays null.
	 */
	private String method = "GET";
	private String contentType = "application/octet-stream";
	private long timeout = 60 * 1000L;

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public CacheStore getBody() {
		return body;
	}


	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	public void setBody(CacheStore body) {
		this.body = body;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

}
