/*
 * Abstract base for HTTP clients that declares nothing beyond HttpClient.
 */
package http;

public abstract class BaseHttpClient
        implements HttpClient {
}
