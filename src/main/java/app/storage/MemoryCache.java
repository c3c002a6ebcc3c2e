/*
 * Holds named objects in a concurrent in-memory map, where storing null deletes the key and
 * filtering copies matching entries into a separate map, so callers iterate a snapshot that does
 * not follow later changes.
 */
package app.storage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.cache.Cache;
import lombok.NonNull;

/**
 * Implementation of the {@link Cache} interface managing a
 * collection of named object instances in memory.
 */
public class MemoryCache<T> implements Cache<T> {
    /**
     * Stored objects by name.
     */
    private final Map<String, T> entries = new ConcurrentHashMap<>();

    /**
     * Create new instance.
     */
    public MemoryCache() {
    }

    @Override
    public Iterator<Map.Entry<String, T>> filterEntries(final Filter<String> keyFilter) {
        // Matches go into a plain copy, so removing through the returned iterator leaves the cache
        // untouched.
        final Map<String, T> filteredMap = new HashMap<>();

        for (final Map.Entry<String, T> entry : entries.entrySet()) {
            if (keyFilter.test(entry.getKey())) {
                filteredMap.put(entry.getKey(), entry.getValue());
            }
        }

        return filteredMap.entrySet().iterator();
    }

    @Override
    public void put(@NonNull final String key, @Nullable final T value) {
        // ConcurrentHashMap rejects null values, so a null value is treated as removal of the key.
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    @Nullable
    @Override
    public T get(@NonNull final String key) {
        return entries.get(key);
    }

    @Override
    public void remove(@NonNull final String name) {
        entries.remove(name);
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public Set<String> keySet() {
        // The view is backed by the map, so later puts and removes show up in it.
        return entries.keySet();
    }
}
