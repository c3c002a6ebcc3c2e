/*
 * Hooks that let a transaction, its request, its response or its data be accepted or rejected at
 * each stage.
 */
package app.transaction;

public interface TransactionFilter {
	
	public boolean acceptTransaction(Transaction transaction);
	
	public boolean acceptRequest(Transaction transaction);


	public boolean acceptResponse(Transaction transaction, TransactionResult result);
	
	public boolean acceptData(Transaction transaction, Payload data);

}
