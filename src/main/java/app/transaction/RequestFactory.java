/*
 * Builds the outgoing request for a transaction and its payload.
 */
package app.transaction;

public interface RequestFactory {
		public Request createRequest(Transaction transaction, Payload payload);
}
