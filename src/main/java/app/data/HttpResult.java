package app.data;

/**
 * Results of HttpClient calls that return the whole response at once.
 */
public final class HttpResult {

  private HttpResult() {}

  public static class HttpResponse {

    private final int statusCode;
    private final String body;

    HttpResponse(int statusCode, String body) {
      this.statusCode = statusCode;
      this.body = body;
    }

    public String getBody() {
      return body;
    }

    public int getStatusCode() {
      return statusCode;
    }

  }

}
