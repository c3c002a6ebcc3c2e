package util;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Text and list helpers: escaped separated values, null-safe equality, templates, HTML to text,
 * stream copy and list merge.
 */
public final class CsvCodec {

    private CsvCodec() {
    }

    /**
     * Reports the changes of {@link #merge}.
     */
    public interface MergeCallback<T> {
        /** @return true when the new item stands for the old one. */
        boolean isSame(T oldItem, T newItem);

        /** Copies the new item's data into the old one; @return true when that changed it. */
        boolean update(T oldItem, T newItem);

        void onRemoved(T item);

        void onAdded(T item);
    }

    /**
     * Merges a new list into the current one: items that are the same keep their old instance,
     * which is updated; new items are added and vanished ones removed; the order becomes the new
     * list's.
     *
     * @return true when the current list changed (an item, its order, or an update).
     */
    public static <T> boolean merge(List<T> current, List<T> fresh, MergeCallback<T> callback) {
        List<T> remaining = new ArrayList<>(current);
        List<T> result = new ArrayList<>(fresh.size());
        boolean changed = false;
        for (T item : fresh) {
            T kept = null;
            for (T old : remaining) {
                if (callback.isSame(old, item)) {
                    kept = old;
                    break;
                }
            }
            if (kept != null) {
                remaining.remove(kept);
                changed |= callback.update(kept, item);
                result.add(kept);
            } else {
                callback.onAdded(item);
                result.add(item);
                changed = true;
            }
        }
        for (T old : remaining) {
            callback.onRemoved(old);
            changed = true;
        }
        if (!changed) {
            for (int i = 0; i < result.size(); i++) {
                changed |= result.get(i) != current.get(i);
            }
        }
        current.clear();
        current.addAll(result);
        return changed;
    }

    /** Null-safe equality. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean sameValue(Object a, Object b) {
        return areEqual(a, b);
    }

    /**
     * @return true when the comma-separated list holds the value.
     */
    public static boolean contains(String csv, String value) {
        if (csv == null || value == null) {
            return false;
        }
        for (String entry : csv.split(",")) {
            if (entry.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the values of a separated list to the set; the escape character makes the next
     * character literal. Null or empty adds nothing.
     */
    public static void readInto(Set<String> values, String encoded, char escape, char separator) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == escape && i + 1 < encoded.length()) {
                value.append(encoded.charAt(++i));
            } else if (c == separator) {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString());
    }

    /**
     * Joins the values with the separator, escaping the escape and separator characters; the
     * reverse of {@link #readInto}.
     */
    public static String encode(Collection<String> values, char escape, char separator) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) {
                out.append(separator);
            }
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == escape || c == separator) {
                    out.append(escape);
                }
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Replaces each {NAME} in the template with the value of NAME; other text stays.
     */
    public static String fillTemplate(String template, Map<String, String> values) {
        String result = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * Turns HTML markup and entities into display text; null stays null.
     */
    public static String decode(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** Strips the HTML of a text; see {@link #decode}. */
    public static String clean(String html) {
        return decode(html);
    }

    /**
     * Copies the stream to its end.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
