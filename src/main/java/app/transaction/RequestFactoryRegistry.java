/*
 * Delegates to the factory registered under the transaction GUID's base, so factories must be
 * registered unversioned. Returns null, warning only when no factory is found.
 */
package app.transaction;

import app.log.Logger;

public class RequestFactoryRegistry extends Registry<RequestFactory> implements RequestFactory {

	@Override
	public Request createRequest(Transaction transaction, Payload payload) {
		RequestFactory factory = find(transaction.getGuid().getBase());
		if(factory != null) {
			Request request = factory.createRequest(transaction, payload);
			if(request != null) {
				return request;
			}
		} else {
			Logger.warn(String.format("No request factory (of %d) to handle transaction: %s", entries.size(), transaction));
		}
		return null;
	}

}
