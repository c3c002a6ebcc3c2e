/*
 * Immutable Payload that holds one value of any type.
 */
package app.transaction;

public class ValueBox<T> implements Payload {
	private final T value;
	
	public ValueBox(T value) {
		this.value = value;
	}

	public T getValue() {
		return this.value;
	}
}
