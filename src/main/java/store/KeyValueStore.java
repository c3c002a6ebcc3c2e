/*
 * Named string store: register listeners, put key/value pairs, and fetch keys asynchronously.
 */
package store;

import concurrency.AsyncResult;

public interface KeyValueStore {
	public interface Listener {
		
	}
	
	void register(Listener listener);
	
	String getName();
	
	void put(String key, String value);
	
	AsyncResult<String> getKeys();
}
