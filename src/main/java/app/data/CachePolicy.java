package app.data;

/**
 * How a load uses the HTTP response cache.
 */
public enum CachePolicy {

  /** A cached response is used while the cache holds it as fresh, otherwise the server is asked. */
  CacheOrServer;

  public void apply(HttpClient.HttpRequest request) {
    request.setUseCache(true);
  }

}
