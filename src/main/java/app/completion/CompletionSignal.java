package app.completion;

import java.util.ArrayList;
import java.util.List;

/**
 * The read side of a {@link CompletionSource}: tells whether it completed and calls back once it
 * does.
 */
public class CompletionSignal {

    private final List<CompletionCallback> callbacks = new ArrayList<>();
    private boolean complete;

    CompletionSignal() {
    }

    /**
     * Adds a callback; after completion it is called at once.
     */
    public void addCallback(CompletionCallback callback) {
        synchronized (this) {
            if (!complete) {
                callbacks.add(callback);
                return;
            }
        }
        callback.onCompleted();
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    void complete() {
        List<CompletionCallback> toCall;
        synchronized (this) {
            if (complete) {
                return;
            }
            complete = true;
            toCall = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (CompletionCallback callback : toCall) {
            callback.onCompleted();
        }
    }
}
