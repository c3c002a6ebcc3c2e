/*
 * An AsyncTask that fetches a URI with an HTTP GET on a background thread and turns the response
 * body into a result through decodeData. The base decodeData returns null, and BitmapLoader
 * overrides it. The status code is kept for getResponseCode, and an optional callback is told when
 * onPostExecute runs.
 */
package app.data;

import android.net.Uri;
import android.os.AsyncTask;

import app.log.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executor;

public class UriLoader<R> extends AsyncTask<Void, Void, R> {

  public static interface LoadCallback<R> {

    void onComplete(UriLoader<R> loader);

  }

  private static final boolean DEBUG = false;
  private final LoadCallback<R> callback;
  private final CachePolicy interceptor;
  protected final CacheStore config;
  private final Uri uri;
  private int responseCode;

  protected UriLoader(Uri uri, LoadCallback<R> callback, CacheStore config, CachePolicy interceptor) {
    if (DEBUG) Logger.debug("New loader for: " + uri);
    this.uri = uri;
    this.callback = callback;
    this.config = config;
    this.interceptor = interceptor;
  }

  /**
   * Looks up THREAD_POOL_EXECUTOR and executeOnExecutor by reflection, so the task runs on that
   * pool where they exist. If the lookup or the call fails, it falls back to execute().
   */
  public AsyncTask<?, ?, ?> executeParallel() {
    try {
      Field threadPoolField = UriLoader.class.getField("THREAD_POOL_EXECUTOR");
      Method executeExecuted = UriLoader.class.getMethod("executeOnExecutor", Executor.class, Object[].class);
      return (AsyncTask<?, ?, ?>) executeExecuted.invoke(this, threadPoolField.get(null), null);
    } catch (Exception e) {
      return super.execute();
    }
  }

  protected byte[] fetch(Uri uri, Map<String, String> headers) {
    HttpClient client = new HttpClient(config);
    HttpClient.HttpRequest request = client.get(uri, null);
    if (headers != null) {
      for (Entry<String, String> entry : headers.entrySet()) {
        request.addHeader(entry.getKey(), entry.getValue());
      }
    }
    if (interceptor != null) {
      interceptor.apply(request);
    }
    request.setUseCache(true);
    // A failed request is only logged. The status code and getBody() are still read afterwards, so
    // decodeData can receive the result of a failed response.
    try {
      request.execute();
    } catch (IOException e) {
      Logger.error("HTTP GET request failed, response code: " + request.getStatusCode(), e);
    }
    responseCode = request.getStatusCode();
    return request.getBody();
  }

  @Override
  protected void onPostExecute(R data) {
    if (callback != null) {
      callback.onComplete(this);
    }
  }

  @Override
  protected void onPreExecute() {}

  @Override
  protected R doInBackground(Void... params) {
    return decodeData(fetch(uri, null));
  }

  public int getResponseCode() {
    return responseCode;
  }

  public Uri getUri() {
    return uri;
  }

  protected R decodeData(byte[] data) {
    return null;
  }

}
