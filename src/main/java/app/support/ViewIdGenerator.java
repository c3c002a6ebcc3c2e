/*
 * Issues view ids from one process-wide counter kept in 1 to 0x00FFFFFF, and saves or restores
 * that counter through a Bundle.
 */
package app.support;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View id generator.
 */
public class ViewIdGenerator {
    private static final AtomicInteger  sequence    = new AtomicInteger(1);

    /**
     * Get id value.
     */
    public static int generateId () {
        // Compare-and-set retries let concurrent callers each get a distinct value; the value read
        // before the increment is the one returned.
        int val, nval;
        do {
            val = sequence.get();
            nval = val + 1;
            // 0x00FFFFFF is still handed out, then the counter wraps back to 1.
            if (nval > 0x00FFFFFF) nval = 1;
        } while (!sequence.compareAndSet(val, nval));
        return val;
    }

    /**
     * Restore sequence value from state.
     */
    public static void restoreState (Bundle state) {
        if (state == null) return;
        // A Bundle without the key resets the counter to 1.
        sequence.set(state.getInt("se.evrivik.lib.common.ViewIdGenerator.sequence", 1));
    }

    /**
     * Save sequence value in state.
     */
    public static void saveState (Bundle state) {
        state.putInt("se.evrivik.lib.common.ViewIdGenerator.sequence", sequence.get());
    }
}
