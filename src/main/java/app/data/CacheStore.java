package app.data;

import java.net.HttpURLConnection;

/**
 * Hooks that a client runs around each HTTP connection: prepare before the request is sent,
 * onResponse once the response has arrived.
 */
public interface CacheStore {

  void prepare(HttpURLConnection connection);

  void onResponse(HttpURLConnection connection);

}
