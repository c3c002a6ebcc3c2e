package util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value that listeners follow: each published value is handed to every listener, on the caller's
 * thread. With a {@link Source}, the bus also makes its own values: {@link #dispatch()} sends a
 * fresh one, and a listener that is added gets one at once, so it never waits for a value that was
 * sent before it came.
 *
 * @param <T> The type of the value.
 */
public class Selectable<T> {

    /**
     * Receives the values.
     */
    public interface SelectionListener<T> {
        /**
         * @return true when the listener is done, which removes it; false keeps it subscribed.
         */
        boolean onSelectionChanged(T selection);
    }

    /**
     * Makes the values that {@link #dispatch()} sends.
     */
    public interface Source<T> {
        T getSelection();
    }

    private final CopyOnWriteArrayList<SelectionListener<? super T>> listeners = new CopyOnWriteArrayList<>();
    private final Source<T> source;

    public Selectable() {
        this(null);
    }

    public Selectable(Source<T> source) {
        this.source = source;
    }

    /**
     * Adds a listener; with a source it first gets a fresh value.
     */
    public void add(SelectionListener<? super T> listener) {
        if (source != null && listener.onSelectionChanged(source.getSelection())) {
            return;
        }
        listeners.addIfAbsent(listener);
    }

    public void remove(SelectionListener<? super T> listener) {
        listeners.remove(listener);
    }

    /**
     * Hands the value to every listener; a listener that returns true is removed.
     */
    public void publish(T value) {
        for (SelectionListener<? super T> listener : listeners) {
            if (listener.onSelectionChanged(value)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Publishes a fresh value of the source; without a source nothing happens.
     */
    public void dispatch() {
        if (source != null) {
            publish(source.getSelection());
        }
    }
}
