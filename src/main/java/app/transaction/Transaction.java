/*
 * Tracks one request for a GUID: its headers, filters, cache policy, lifecycle state, retry
 * counters and completion. Completion is held apart from the state field. isDone reads the
 * completion signal, and completing it notifies a copy of the pending listeners; listeners added
 * later are called immediately. Callers set state, attempts and backoff; discard is the only
 * method here that changes state itself.
 */
package app.transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.completion.CompletionCallback;
import app.completion.CompletionSignal;
import app.completion.CompletionSource;

public class Transaction {
	
	private final HashSet<TransactionFilter> filters;
	private final HashSet<TransactionListener> pendingListeners = new HashSet<TransactionListener>();

	private TransactionState state = TransactionState.TX_INITIAL;
	private final Guid guid;
	private final CacheMode cacheMode;
	private final Map<String, String> headers;
	private int backoffFactor;
	private int attempts;
	private final CompletionSource tracker;
	private final CompletionSignal completion;
	private boolean dispatched;
	
	public Transaction(Guid guid, Map<String, String> headers, List<? extends TransactionFilter> filters, CacheMode cacheMode) {
		this.guid = guid;
		// A missing header map becomes an empty one, so isDuplicateOf can compare without null
		// checks.
		this.headers = (headers != null) ? headers : Collections.emptyMap();
		this.filters = new HashSet<TransactionFilter>();
		if(filters != null) {
			// Filters are copied into a set, so duplicate filters collapse into one.
			this.filters.addAll(filters);
		}
		this.cacheMode = cacheMode;
		tracker = new CompletionSource();
		completion = tracker.getSignal();
		dispatched = false;
		completion.addCallback(new CompletionCallback() {
			
			@Override
			public void onCompleted() {
				// notify a copy so listeners may unregister themselves
				ArrayList<TransactionListener> ll = new ArrayList<TransactionListener>(pendingListeners);
				for(TransactionListener l : ll) {
					l.onComplete(Transaction.this);	
				}
			}
		});
	}
	
    public void addListener(TransactionListener listener) {
    	if(isDone()) {
    		listener.onComplete(this);
    	} else {
    		pendingListeners.add(listener);
    	}
    }
    
	/**
	 * Refuses when the transaction is already done or marked complete. Otherwise it completes the
	 * tracker whose signal drives isDone and the listener callback, then marks the state
	 * discarded.
	 */
	public boolean discard() {
		if(isDone()) {
			return false;
		}
		if(state == TransactionState.TX_COMPLETE) {
			return false;
		}
		tracker.complete();
		state = TransactionState.TX_DISCARDED;
		return true;
	}

	/**
	 * 30,000 per backoff factor step, capped at 300,000: factor 3 gives 90,000, and factor 10 or
	 * more gives 300,000. The long literals keep the product from overflowing int.
	 */
	public long computeBackoff() {
		int factor = getBackoffFactor();
		return Math.min(1000L * 60L * 5L, 1000L * 30L *  factor);
	}
	
	/**
	 * Duplicates share an equal GUID, version included, and equal headers; cache mode, filters and
	 * state are ignored.
	 */
	public boolean isDuplicateOf(Transaction other) {
		if(!guid.equals(other.guid)) {
			return false;
		}
		if(!headers.equals(other.headers)) {
			return false;
		}
		return true;
	}
	
	public CacheMode getCacheMode() {
		return cacheMode;
	}
	
	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set<TransactionFilter> getFilters() {
		return filters;
	}
	
	public Guid getGuid() {
		return guid;
	}
	
	public boolean isDispatched() {
		return dispatched;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
	
	int getBackoffFactor() {
		return backoffFactor;
	}
	
	public int getAttempts() {
		return attempts;
	}

	public TransactionState getState() {
		return state;
	}
	
	public boolean isDone() {
		return completion.isComplete();
	}
	public void removeListener(TransactionListener l) {
		pendingListeners.remove(l);
	}
	
	public void setDispatched(boolean dispatched) {
		this.dispatched = dispatched;
	}
	
	void setBackoffFactor(int backoffFactor) {
		this.backoffFactor = backoffFactor;
	}
	
	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}
	
	public void setState(TransactionState state) {
		this.state = state;
	}

	
	/**
	 * True for every mode except TX_NO_CACHE.
	 */
	public boolean allowsCache() {
		switch(cacheMode) {
		case TX_NO_SERVER:
		case TX_CACHE_OR_SERVER:
		case TX_CACHE_AND_SERVER:
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return String.format("%s[%s %s %s]", getClass().getName(), guid, cacheMode, state);
	} 
	
	public enum CacheMode {
		TX_NO_CACHE,
		TX_NO_SERVER,
		TX_CACHE_OR_SERVER,
		TX_CACHE_AND_SERVER
	}

	public static enum TransactionState {
		TX_INITIAL,   // transaction created and not yet processed
		TX_PENDING,   // waiting for execution
		TX_EXECUTING, // transaction request executed, response pending
		TX_COMPLETE,  // transaction complete
		TX_ON_HOLD,   // transaction put on hold 
		TX_DISCARDED  // transaction discarded
	}

	interface TransactionListener {
		public void onComplete(Transaction t);
	}



	/**
	 * True for every mode except TX_NO_SERVER; the two cache-and-server modes allow both.
	 */
	public boolean allowsServer() {
		switch(cacheMode) {
		case TX_CACHE_OR_SERVER:
		case TX_CACHE_AND_SERVER:
		case TX_NO_CACHE:
			return true;
		}
		return false;
	}
	
}
