package app.data;

/**
 * An item with a stable id, which can take over the data of a newer copy of itself.
 */
public interface Identifiable<T> {

  String getId();

  void copyFrom(T other);

}
