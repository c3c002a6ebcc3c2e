package app.support;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Registry of request codes and associated descriptions.
 */
public class RequestCodeRegistry {
    private static final SparseArray<String>    descriptions    = new SparseArray<String>();
    private static int                          nextCode        = 1;

    /**
     * Get request code for description. If description isn't found in registry it is added to it.
     */
    public static int codeFor (String description) {
        SparseArray<String> descriptions = RequestCodeRegistry.descriptions;
        // Value lookup is linear in the registry size; interning makes equal descriptions share
        // one instance before the lookup.
        int index = descriptions.indexOfValue(description.intern());
        if (index < 0) {
            // Codes start at 1 and grow by one, so saveState can read them back as positions
            // 1..size.
            int code = nextCode++;
            descriptions.put(code, description.intern());
            return code;
        } else
            return descriptions.keyAt(index);
    }

    /**
     * Restore descriptions from state.
     */
    public static void restoreState (Bundle state) {
        if (state == null) return;
        String[] descriptions = state.getStringArray("se.evrivik.lib.common.RequestCodeRegistry.descriptions");
        if (descriptions != null) {
            // Codes are reassigned by array position, so the first saved description gets 1 again
            // and nextCode continues after the highest code in use.
            int code = 1;
            for (String s : descriptions) {
                RequestCodeRegistry.descriptions.put(code++, s.intern());
            }
            nextCode = Math.max(nextCode, code);
        }
    }

    /**
     * Save descriptions in state.
     */
    public static void saveState (Bundle state) {
        String[] tmpstrings = new String[descriptions.size()];
        // Relies on keys being exactly 1..size with no gaps; element i holds the description of
        // code i + 1.
        for (int i=0; i< tmpstrings.length; i++) tmpstrings[i] = descriptions.get(i + 1);
        state.putStringArray("se.evrivik.lib.common.RequestCodeRegistry.descriptions", tmpstrings);
    }
}
