package app.transaction;

/**
 * Marks the data a transaction carries: read or written queries and results.
 */
public interface Payload {
}
