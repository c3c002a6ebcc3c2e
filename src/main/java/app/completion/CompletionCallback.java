package app.completion;

/**
 * Called once when a {@link CompletionSignal} completes.
 */
public interface CompletionCallback {
    void onCompleted();
}
