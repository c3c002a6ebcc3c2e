package util;

import java.util.Iterator;
import java.util.List;

/**
 * A filter of list items: matches(item) tells whether an item stays; filter(list) removes the others in place.
 */
public abstract class FilterBase<T> {

    public abstract boolean matches(T item);

    public void filter(final List<T> items) {
        for (final Iterator<T> it = items.iterator(); it.hasNext(); ) {
            if (!matches(it.next())) {
                it.remove();
            }
        }
    }
}
