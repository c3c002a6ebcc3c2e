package app.storage;

import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * Utility operations on {@link Object} operations.
 */
public final class ObjectUtil {
    /**
     * Safe check if the given values are equal also when the first value is {@code null}.
     *
     * @param first  First value.
     * @param second Second value.
     * @return If first and second have the same reference or are equal.
     */
    public static boolean equalsNullSafe(@Nullable final Object first, @Nullable final Object second) {
        // The reference check covers two nulls and the same instance; a null first and non-null
        // second yields false without calling equals.
        return first == second || (first != null && first.equals(second));
    }
}
