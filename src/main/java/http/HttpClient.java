package http;

/**
 * The client type that BaseHttpClient implements; UrlConnectionHttpClient is its one client.
 */
public interface HttpClient {
}
