package app.storage;

/**
 * Supplies a value on demand, such as UrlConnectionHttpClient's timeouts.
 */
public interface Provider<T> {
}
