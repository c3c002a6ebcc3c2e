package app.storage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.Serializable;

import app.cache.Cache;
import lombok.NonNull;

/**
 * Preferences stored as name / value pairs in a memory cache.
 */
public class Preferences {
    /**
     * Cache where the values are stored and retrieved.
     */
    private final Cache<Object> cache = new MemoryCache<>();

    /**
     * Read stored value.
     *
     * @param name         Preference name.
     * @param defaultValue The value returned if the preference is not set.
     * @param <T>          The type of value to read.
     * @return Stored value.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private <T extends Serializable> T readStored(@NonNull final String name, @Nullable T defaultValue) {
        // A null from the cache means the name was never stored or was stored as null, both of
        // which fall back to the default.
        final Object valueObject = cache.get(name);
        T value = defaultValue;

        if (valueObject == null) {
            return value;
        }

        try {
            // The cast is checked against the default value's class, so a value of another type
            // throws here and the default value is kept.
            value = defaultValue == null ? (T) valueObject : (T) defaultValue.getClass().cast(valueObject);
        } catch (final ClassCastException cce) {
            // Stored value has another type, the default value is returned.
        }
        return value;
    }

    /**
     * Retrieve stored preference value.
     *
     * @param name         Preference name.
     * @param defaultValue Default preference value returned if no value has been stored.
     * @return Stored value or default value.
     */
    @NonNull
    public <T extends Serializable> T getOrDefault(@NonNull final String name
            , @NonNull final T defaultValue) {
        // The non-null default guarantees a non-null result when nothing is stored.
        return readStored(name, defaultValue);
    }

    /**
     * Store value.
     *
     * @param name  Preference name.
     * @param value New preference value.
     * @param <T>   The type of value to store.
     */
    public <T extends Serializable> void store(@NonNull final String name, @Nullable final T value) {
        // Storing null removes the preference, so the next read returns the caller's default.
        cache.put(name, value);
    }
}
