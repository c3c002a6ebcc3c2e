package app.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.storage.Filter;

/**
 * A collection of named object instances.
 *
 * @param <T> The type of the stored objects.
 */
public interface Cache<T> {
    Iterator<Map.Entry<String, T>> filterEntries(Filter<String> keyFilter);

    void put(String key, T value);

    T get(String key);

    void remove(String name);

    void clear();

    Set<String> keySet();
}
