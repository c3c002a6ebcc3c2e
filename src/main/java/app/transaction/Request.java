package app.transaction;

import android.net.Uri;

import app.data.CacheStore;

/**
 * A network request of a transaction: what the transaction manager sends.
 */
public interface Request {

    String getContentType();

    /**
     * @return The hooks run on the connection before the request and after the response.
     */
    CacheStore getBody();

    byte[] getData();

    String getMethod();

    Uri getUri();
}
