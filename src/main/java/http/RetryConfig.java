package http;

import java.util.function.Predicate;

import lombok.Builder;

/**
 * The retry settings of a client: how often, how long to wait first and by what factor the wait
 * grows, and which results and failures are retried.
 */
@Builder
public class RetryConfig
        implements RetryPolicy<Object> {
    private final int maxRetries;
    private final int initialDelayMs;
    private final int backoffMultiplier;
    private final Predicate<Object> isAcceptable;
    private final Predicate<Object> retryOnResponse;
    private final Predicate<Exception> retryOnException;
}
