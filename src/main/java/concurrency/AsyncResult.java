package concurrency;

/**
 * A value that becomes available later.
 *
 * @param <T> The type of the value.
 */
public interface AsyncResult<T> {
	/** Waits for the value and returns it. */
	T get() throws InterruptedException;
}
