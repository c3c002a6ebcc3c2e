/*
 * Wraps a list of payloads and prints only its size.
 */
package app.transaction;

import java.util.List;

public class ResultList<T extends Payload> extends ValueBox<List<T>> {

	@Override
	public String toString() {
		// Example: a three-item list prints as app.transaction.ResultList[3 items]; a null list
		// prints with empty brackets.
		StringBuilder builder = new StringBuilder()
			.append(getClass().getName())
			.append('[');
		List<T> list = getValue();
		if(list != null) {
			builder.append(String.format("%d items", list.size()));
		}
		return builder
			.append(']')
			.toString();
	}

	public ResultList(List<T> value) {
		super(value);
	} 
	
}
