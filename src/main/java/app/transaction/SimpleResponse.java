/*
 * Holds a status code and a payload, and classifies the code.
 */
package app.transaction;

public class SimpleResponse implements TransactionResult {
	
	private Payload data;
	private Payload rawData;
	private int statusCode;

	@Override
	public void addListener(TransactionResultListener listener) {
		// Calls the listener at once with false; the listener is never stored.
		listener.onResult(false);
	}

	@Override
	public Payload getData() {
		return this.data;
	}

	@Override
	public boolean isSuccess() {
		return (statusCode >= 200 && statusCode < 300);
	}

	@Override
	public boolean shouldRetry() {
		// A status of zero or less, including an unset one, is retried, as is any 5xx; 404 is not.
		if(statusCode <= 0) {
			return true;
		}
		return (statusCode >= 500 && statusCode < 600);
	}
	
	public void setRawData(Payload data) {
		this.rawData = data;
	}

	public void setData(Payload payload) {
		this.data = payload;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}


}
