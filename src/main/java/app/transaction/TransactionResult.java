/*
 * Outcome of a transaction: success, retry advice, payload data, and listeners told a boolean.
 */
package app.transaction;

public interface TransactionResult {
    boolean isSuccess();

    boolean shouldRetry();

    Payload getData();

    void addListener(TransactionResultListener listener);

    interface TransactionResultListener {
        void onResult(boolean result);
    }
}
