package app.data;

import android.net.Uri;
import android.os.AsyncTask;

import app.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import data.HttpTask;

/**
 * Plain HTTP over HttpURLConnection. Cookies go through the default CookieHandler; the optional
 * CacheStore prepares each connection and sees each response.
 */
public class HttpClient {

  /**
   * One request. The status is -1 until a response has arrived.
   */
  public static class HttpRequest {

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final CacheStore store;
    private final String method;
    private final String contentType;
    private final byte[] data;
    private final Uri uri;
    private boolean useCache;
    private boolean followRedirects = true;
    private int statusCode = -1;
    private byte[] body;

    HttpRequest(CacheStore store, Uri uri, String method, String contentType, byte[] data) {
      this.store = store;
      this.uri = uri;
      this.method = method;
      this.contentType = contentType;
      this.data = data;
    }

    public void addHeader(String name, String value) {
      headers.put(name, value);
    }

    public void setUseCache(boolean useCache) {
      this.useCache = useCache;
    }

    public void setFollowRedirects(boolean followRedirects) {
      this.followRedirects = followRedirects;
    }

    /**
     * Sends the request and reads the whole response; an error status keeps the error body.
     */
    public void execute() throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
      try {
        connection.setRequestMethod(method);
        connection.setUseCaches(useCache);
        connection.setInstanceFollowRedirects(followRedirects);
        for (Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (store != null) {
          store.prepare(connection);
        }
        if (data != null) {
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", contentType);
          connection.setFixedLengthStreamingMode(data.length);
          OutputStream output = connection.getOutputStream();
          output.write(data);
          output.close();
        }
        statusCode = connection.getResponseCode();
        if (store != null) {
          store.onResponse(connection);
        }
        body = readBody(connection, statusCode);
      } finally {
        connection.disconnect();
      }
    }

    public int getStatusCode() {
      return statusCode;
    }

    public int getStatus() {
      return statusCode;
    }

    public byte[] getBody() {
      return body;
    }

  }

  private final CacheStore store;

  public HttpClient() {
    this(null);
  }

  public HttpClient(CacheStore store) {
    this.store = store;
  }

  public static boolean isSuccess(int statusCode) {
    return statusCode >= 200 && statusCode < 300;
  }

  public HttpRequest get(Uri uri, Map<String, String> headers) {
    HttpRequest request = new HttpRequest(store, uri, "GET", null, null);
    if (headers != null) {
      for (Entry<String, String> header : headers.entrySet()) {
        request.addHeader(header.getKey(), header.getValue());
      }
    }
    return request;
  }

  /**
   * A form POST of the parameters, URL-encoded as UTF-8; null parameters make a GET.
   */
  public HttpRequest createRequest(Uri uri, Map<String, String> params) {
    if (params == null) {
      return get(uri, null);
    }
    StringBuilder form = new StringBuilder();
    try {
      for (Entry<String, String> param : params.entrySet()) {
        if (form.length() > 0) {
          form.append('&');
        }
        form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
        if (param.getValue() != null) {
          form.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return new HttpRequest(store, uri, "POST", "application/x-www-form-urlencoded; charset=UTF-8",
        form.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * A POST of a JSON body; a null body makes a GET.
   */
  public HttpRequest createRequest(Uri uri, String body) {
    if (body == null) {
      return get(uri, null);
    }
    return new HttpRequest(store, uri, "POST", "application/json; charset=UTF-8",
        body.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Runs the request on the calling thread. Returns the body as UTF-8 text on a 2xx status, else
   * null.
   */
  public String execute(HttpRequest request) {
    try {
      request.execute();
    } catch (IOException e) {
      Logger.error("HTTP request failed, response code: " + request.getStatusCode(), e);
      return null;
    }
    byte[] body = request.getBody();
    if (!isSuccess(request.getStatusCode()) || body == null) {
      return null;
    }
    return new String(body, StandardCharsets.UTF_8);
  }

  /**
   * Runs the request in the background and hands the result of execute(request) to the callback
   * on the main thread.
   */
  public void execute(HttpRequest request, HttpTask.ResponseCallback callback) {
    new HttpTask(this, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
  }

  /**
   * A multipart/form-data POST of the body's parts.
   */
  public HttpResult.HttpResponse post(Uri uri, Map<String, String> headers, MultipartBody body) throws IOException {
    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    for (Part part : body) {
      data.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
      part.writeTo(data);
      data.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }
    data.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    HttpRequest request = new HttpRequest(store, uri, "POST", "multipart/form-data; boundary=" + boundary, data.toByteArray());
    if (headers != null) {
      for (Entry<String, String> header : headers.entrySet()) {
        request.addHeader(header.getKey(), header.getValue());
      }
    }
    request.execute();
    byte[] responseBody = request.getBody();
    return new HttpResult.HttpResponse(request.getStatusCode(),
        responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8));
  }

  /**
   * The body of a 4xx or 5xx response comes from the error stream; a gzip body is unpacked.
   */
  static byte[] readBody(HttpURLConnection connection, int statusCode) throws IOException {
    InputStream input = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
    if (input == null) {
      return null;
    }
    try {
      if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
        input = new GZIPInputStream(input);
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int length;
      while ((length = input.read(chunk)) != -1) {
        buffer.write(chunk, 0, length);
      }
      return buffer.toByteArray();
    } finally {
      input.close();
    }
  }

}
