/*
 * Routes response creation to the factory registered under the transaction GUID's unversioned
 * base, so one factory handles every version of a GUID.
 */
package app.transaction;

import app.log.Logger;

public class ResponseFactoryRegistry extends Registry<ResponseFactory> implements ResponseFactory {

	@Override
	public TransactionResult createResponse(Transaction transaction, int statusCode, byte[] data, Payload rawPayload) {
		ResponseFactory factory = find(transaction.getGuid().getBase());
		// A factory that returns null yields null here, with no warning.
		if(factory != null) {
			TransactionResult response = factory.createResponse(transaction, statusCode, data, rawPayload);
			if(response != null) {
				return response;
			}
		} else {
			Logger.warn(String.format("No response factory (of %d) to handle transaction: %s", entries.size(), transaction));
		}
		return null;
	}	
	
	

}
