/*
 * Turns a status code, response bytes and raw payload into a result.
 */
package app.transaction;

public interface ResponseFactory {
	
	public TransactionResult createResponse(Transaction transaction, int statusCode, byte[] data, Payload rawPayload);
	
}
