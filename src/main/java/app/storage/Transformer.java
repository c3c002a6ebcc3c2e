package app.storage;

/**
 * Transformer of objects of type {@code T} to objects of type {@code R}.
 */
public interface Transformer<T, R> {
}
