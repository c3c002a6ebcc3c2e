package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters that must all match.
 */
public class FilterGroup<T> extends FilterBase<T> {
    private final List<FilterBase<? super T>> filters = new ArrayList<>();

    public void add(final FilterBase<? super T> filter) {
        filters.add(filter);
    }

    @Override
    public boolean matches(final T item) {
        for (final FilterBase<? super T> filter : filters) {
            if (!filter.matches(item)) {
                return false;
            }
        }
        return true;
    }
}
