package app.data;

/**
 * Marks what turns loaded data into items of type T; {@link DataLoader} picks its loader by the
 * kind of factory.
 */
public interface DataFactory<T> {
}
