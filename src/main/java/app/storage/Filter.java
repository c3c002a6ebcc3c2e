package app.storage;

/**
 * Predicate interface used to filter collection items.
 *
 * @param <T> The type of instances to be tested.
 */
public interface Filter<T> {
    /**
     * Method testing if the object match the criteria of the filter.
     *
     * @param instance Object to be tested.
     * @return true if the object match the filter criteria otherwise false.
     */
    boolean test(T instance);
}
