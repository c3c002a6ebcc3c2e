package util;

/**
 * Null-safe comparisons.
 */
public final class ValueUtils {

    private ValueUtils() {
    }

    public static boolean sameString(String a, String b) {
        return sameValue(a, b);
    }

    /**
     * @return true when both are null or equal.
     */
    public static boolean sameValue(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
