/*
 * Generic interface for retry policies, typed by result; it declares no methods.
 */
package http;

public interface RetryPolicy<T>  {
}
