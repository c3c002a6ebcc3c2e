package app.data;

public enum ErrorType {

  NotFound, ServerError, Unauthorized, Unknown;

  /**
   * Maps HTTP status codes: 401, 404 and any 5xx. Everything else, including success codes, is
   * Unknown.
   */
  public static ErrorType fromStatusCode(int statusCode) {
    if (statusCode == 401) {
      return Unauthorized;
    } else if (statusCode == 404) {
      return NotFound;
    } else if (statusCode >= 500 && statusCode < 600) {
      return ServerError;
    } else {
      return Unknown;
    }
  }

}
