/*
 * Stores entries keyed by Guid; registering again under an equal Guid replaces the previous entry.
 */
package app.transaction;

import java.util.HashMap;

public class Registry<T> {

	protected HashMap<Guid, T> entries = new HashMap<Guid, T>();
	
	public void register(T entry, Guid guid) {
		entries.put(guid, entry);
	}

	public T find(Guid guid) {
		return entries.get(guid);
	}

}
