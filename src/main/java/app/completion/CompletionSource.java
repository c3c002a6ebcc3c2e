package app.completion;

/**
 * Completes its {@link CompletionSignal}, once.
 */
public class CompletionSource {

    private final CompletionSignal signal = new CompletionSignal();

    public CompletionSignal getSignal() {
        return signal;
    }

    public void complete() {
        signal.complete();
    }
}
