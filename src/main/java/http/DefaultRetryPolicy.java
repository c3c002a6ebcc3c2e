/*
 * Retry policy over Object results, used when a client gets none.
 */
package http;

public class DefaultRetryPolicy
        implements RetryPolicy<Object> {
}
