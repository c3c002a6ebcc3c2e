/*
 * Maps an HTTP status to an error kind: 401 gives Unauthorized, 404 NotFound, 500–599 ServerError,
 * and any other code, such as 403, gives Unknown.
 */
package app.data;

import java.net.HttpURLConnection;

public enum ErrorType {

  NotFound, ServerError, Unauthorized, Unknown;

  public static ErrorType fromStatusCode(int statusCode) {
    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
      return Unauthorized;
    } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
      return NotFound;
    } else if (statusCode >= 500 && statusCode < 600) {
      return ServerError;
    } else {
      return Unknown;
    }
  }

}
