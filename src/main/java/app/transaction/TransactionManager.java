/*
 * Runs queued transactions against a local cache and an HTTP server, one transaction per scheduled
 * pass on a background executor. Each pass takes a ready transaction from the queue and reads its
 * cached data. It then builds and sends the request from registered factories, turns the reply
 * into a result, and writes successful data back through the transaction's database. The
 * transaction's filters are told at each stage. Transactions with a nonzero attempt count are
 * sequenced per base guid: only the lowest runs, and holding one holds every later one. Dispatched
 * transactions are saved to a tx table and reloaded from it on hold, staying there until a request
 * factory registers.
 */
package app.transaction;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.support.ConnectivityMonitor;
import app.support.ThreadUtils;
import app.transaction.Transaction.TransactionState;

import se.evrivik.lib.menu.MfrApplication;

import util.CsvCodec;

/**
 * Singleton created by getInstance with the application context; as an SqlDatabase it owns the tx
 * table used by persist and onOpen.
 */
public class TransactionManager extends SqlDatabase {
    private static final Guid guid = Guid.create("Transaction", "Manager");
    /**
     * Lookup tables keyed by a transaction's base guid: which database caches its data, which
     * factory builds its request, and which factory turns a reply into a TransactionResult.
     */
    private final DatabaseRegistry  databases        = new DatabaseRegistry();
    private final RequestFactoryRegistry requestRegistry = new RequestFactoryRegistry();
    private final ResponseFactoryRegistry responseProcessor = new ResponseFactoryRegistry();
    /**
     * Shared by worker, main-thread and timer callbacks; most of its methods synchronize on the
     * queue object.
     */
    private final TransactionQueue queue = new TransactionQueue();
    /**
     * A single Timer thread fires every delayed retry from scheduleRetry.
     */
    private final Timer retryScheduler = new Timer("tx_retry_scheduler");
    private static TransactionManager instance;

    /**
     * True while connectivity is reported lost; cleared by the connectivity listener or when a
     * request obtains a connection.
     */
    private boolean offline;

    private TransactionManager(Context ctx) {
        super(ctx, guid);
        registerNetworkListener();
        openDatabase();
    }

    public static TransactionManager getInstance() {
        if(instance == null) {
            instance = new TransactionManager(MfrApplication.getInstance());
        }
        return instance;
    }

    /**
     * Only the guid's base is used as the key, and any of the three handlers may be null to leave
     * that role unregistered. Registering then resumes on-hold transactions under that base that
     * now have a request factory, such as ones reloaded from the tx table by onOpen.
     */
    public void register(Guid guid, GuidResolver dbResolver, RequestFactory requestFactory, ResponseFactory responseFactory) {
        if(guid == null) {
            throw new IllegalArgumentException("guid must be specified!");
        }

        if(dbResolver != null) {
            databases.register(dbResolver, guid.getBase());
        }

        if(requestFactory != null) {
            requestRegistry.register(requestFactory, guid.getBase());
        }

        if(responseFactory != null) {
            responseProcessor.register(responseFactory, guid.getBase());
        }

        resumePendingFor(guid.getBase());
    }

    /**
     * Queues the transaction as pending, replacing a pending or on-hold duplicate, and starts a
     * pass. A sequenced transaction (attempts above zero) that is not the lowest of its base is
     * held instead when the lowest is on hold, so it cannot overtake it; hold schedules the pass
     * itself.
     */
    public void enqueue(Transaction tx) {
        tx.setState(TransactionState.TX_PENDING);
        queue.addTransaction(tx);
        if(tx.getAttempts() > 0) {
            Transaction first = queue.findLowestSequence(tx.getGuid().getBase());
            if(tx != first && first.getState() == TransactionState.TX_ON_HOLD) {
                hold(tx);
                return;
            }
        }

        schedule();
    }

    /**
     * Discards every queued transaction whose base matches the guid, except dispatched ones, which
     * are left in place.
     */
    public void cancel(Guid transactionGuid) {
        List<Transaction> transactions = queue.getTransactionsFor(transactionGuid);
        for(Transaction tx : transactions) {
            if(!tx.isDispatched()) {
                tx.discard();
            }
        }
    }

    /**
     * A null pattern matches every base. Each on-hold transaction whose base has a request factory
     * goes back to pending, with one pass scheduled per transaction; those without a factory stay
     * on hold.
     */
    private void resumePendingFor(Guid txFactoryGuid) {
        List<Transaction> requiredTx = queue.getOnHoldFor(txFactoryGuid);
        for(Transaction tx : requiredTx) {
            RequestFactory f = requestRegistry.find(tx.getGuid().getBase());
            if(f != null) {
                tx.setState(TransactionState.TX_PENDING);
                schedule();
            }
        }
    }

    /**
     * Hands cached data to the filters on the main executor without waiting; a filter whose
     * acceptData returns false is detached from the transaction.
     */
    private void cacheResponse(final Transaction tx, final Payload data) {
        ThreadUtils.MAIN_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy so filters can be removed from the live list without breaking
                // the loop.
                List<TransactionFilter> filters = new ArrayList<>(tx.getFilters());
                for(TransactionFilter f : filters) {
                    if(!f.acceptData(tx, data)) {
                        tx.getFilters().remove(f);
                    }
                }
            }
        });
    }

    /**
     * Each call submits one processNext pass, which runs at most one transaction, so callers
     * schedule again whenever another transaction may have become ready.
     */
    private void schedule() {
        ThreadUtils.EXECUTOR.execute(this::processNext);
    }

    /**
     * Marks the transaction complete, delivers the result to filters through acceptResponse,
     * releases held successors, then removes it from the queue and the tx table.
     */
    private void complete(final Transaction tx, final TransactionResult result) {
        tx.setState(TransactionState.TX_COMPLETE);

        ThreadUtils.MAIN_EXECUTOR.runBlocking(new Runnable() {
            @Override
            public void run() {
                List<TransactionFilter> filters = new ArrayList<>(tx.getFilters());
                for(TransactionFilter f : filters) {
                    if(!f.acceptResponse(tx, result)) {
                        tx.getFilters().remove(f);
                    }
                }
            }
        });

        // Successors are same-base transactions with a higher attempt count; only those on hold
        // move to pending, and the pass scheduled by removeCompleted can then pick the lowest.
        if(tx.getAttempts() > 0) {
            // resume any pending transactions that were waiting for this one to complete
            List<Transaction> pending = queue.findSuccessors(tx);
            for(Transaction dep : pending) {
                if(dep.getState() == TransactionState.TX_ON_HOLD) {
                    dep.setState(TransactionState.TX_PENDING);
                }
            }
        }

        removeCompleted(tx);
    }

    /**
     * Puts a transaction on hold, tells filters through acceptRequest, and for a sequenced one
     * holds every later same-base transaction too. Example with attempts 1, 2, 3: holding 1 holds
     * 2, whose own call holds 3; back in the first loop, 3 is already on hold and is skipped.
     */
    private void hold(final Transaction tx) {
        tx.setState(TransactionState.TX_ON_HOLD);
        ThreadUtils.MAIN_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<TransactionFilter> filters = new ArrayList<>(tx.getFilters());
                for(TransactionFilter f : filters) {
                    if(!f.acceptRequest(tx)) {
                        tx.getFilters().remove(f);
                    }
                }
            }
        });

        if(tx.getAttempts() > 0) {
            // put any transactions queued after this one on hold as well
            List<Transaction> pending = queue.findSuccessors(tx);
            for (Transaction dep : pending) {
                if (dep.getState() != TransactionState.TX_ON_HOLD) {
                    hold(dep);
                }
            }
        }

        // Schedules a pass so other ready transactions are not stalled behind the held one; each
        // recursive hold schedules one as well.
        schedule();
    }

    /**
     * Sets the executing state and reports it to filters through acceptTransaction, asynchronously
     * on the main executor.
     */
    private void markExecuting(final Transaction tx) {
        tx.setState(TransactionState.TX_EXECUTING);
        ThreadUtils.MAIN_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<TransactionFilter> filters = new ArrayList<>(tx.getFilters());
                for(TransactionFilter f : filters) {
                    if(!f.acceptTransaction(tx)) {
                        tx.getFilters().remove(f);
                    }
                }
            }
        });
    }

    /**
     * Reads the cached payload on the database thread and waits for it. A missing database or an
     * empty read gives null; otherwise the data is also offered to filters unless the transaction
     * is already done.
     */
    private Payload readCache(Transaction tx) {
        final AtomicReference<Payload> dataHolder = new AtomicReference<>();
        final SqlDatabase database = databases.resolve(tx.getGuid());
        if(database != null) {
            DbExecutors.executor.runBlocking(new Runnable() {
                @Override
                public void run() {
                    Payload data = database.createReadQuery(tx, database.getHelper());
                    dataHolder.set(data);
                }
            });
        } else {
            Logger.warn("No DB handler - could not read cached data for transaction: " + tx);
        }

        Payload data = dataHolder.get();
        if(data != null && !tx.isDone()) {
            cacheResponse(tx, data);
        }
        return data;
    }

    /**
     * Turns the raw reply into a result through the response factory. Success writes the result
     * data into the transaction's database on the database thread. A retryable failure of a
     * dispatched transaction is held and retried later by the timer. Other failures wait for the
     * result's listener; if it reports true, the request is performed again with the backoff
     * factor raised by one. A null result is returned unchanged.
     */
    private TransactionResult handleResponse(SimpleRequest request, Transaction tx, int responseCode, byte[] responseData, SqlDatabase database, Payload currentData) {
        TransactionResult result = responseProcessor.createResponse(tx, responseCode, responseData, currentData);
        if(result != null) {
            if (result.isSuccess()) {
                if(database != null) {
                    final Payload resultData = result.getData();
                    DbExecutors.executor.runBlocking(new Runnable() {
                        @Override
                        public void run() {
                            database.bindQuery(resultData, tx, database.getHelper());
                        }
                    });
                } else {
                    Logger.warn("No DB handler - could not write cache for transaction: " + tx);
                }
            } else if (tx.isDispatched() && result.shouldRetry()) {
                scheduleRetry(tx);
            } else {
                // Caps the immediate re-sends. Starting from a factor of 0, repeats run at factors
                // 1, 2 and 3, and the call at 3 returns the failed result, so there are at most
                // three extra requests.
                int backoff = tx.getBackoffFactor();
                if (backoff >= 3) {
                    return result;
                }

                // Blocks this worker thread until the result's listener fires. An interrupt ends
                // the wait early, and the re-send then happens only if the listener has already
                // set the flag.
                final CountDownLatch latch = new CountDownLatch(1);
                final AtomicBoolean failHard = new AtomicBoolean();

                result.addListener(new TransactionResult.TransactionResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        failHard.set(success);
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
                if (failHard.get()) {
                    tx.setBackoffFactor(backoff + 1);
                    result = performRequest(request, tx, database, currentData);
                }
            }
        }
        return result;
    }

    /**
     * Cached data is read only when the transaction allows the cache; otherwise null is passed on.
     */
    private Payload loadCachedResponse(Transaction tx) {
        Payload currentData = null;
        if(tx.allowsCache()) {
            currentData = readCache(tx);
        }
        return currentData;
    }

    /**
     * The server is asked when allowed and either nothing was cached or the cache mode is
     * TX_CACHE_AND_SERVER. Otherwise the result is built from cached data alone, with response
     * code 0 and no body. For example, with cached data and any other cache mode, no request is
     * sent.
     */
    private TransactionResult fetchResponse(Transaction tx, Payload currentData) {
        TransactionResult result = null;
        if(tx.allowsServer() && (currentData == null || tx.getCacheMode() == Transaction.CacheMode.TX_CACHE_AND_SERVER)) {
            result = sendRequest(tx, currentData);
        } else {
            result = responseProcessor.createResponse(tx, 0, null, currentData);
        }
        return result;
    }

    /**
     * Gets the outgoing payload from the transaction's database on the database thread, lets the
     * request factory build a request from it, and performs it. Without a database the payload is
     * null; without a request the result is null.
     */
    private TransactionResult sendRequest(Transaction tx, Payload currentData) {
        final AtomicReference<Payload> dataHolder = new AtomicReference<>();
        final SqlDatabase database = databases.resolve(tx.getGuid());
        if(database != null) {
            DbExecutors.executor.runBlocking(new Runnable() {
                @Override
                public void run() {
                    Payload data = database.createWriteQuery(tx, database.getHelper());
                    dataHolder.set(data);
                }
            });
        } else {
            Logger.warn("No DB handler - could not read outgoing data for transaction: " + tx);
        }

        Payload data = dataHolder.get();
        Request request = requestRegistry.createRequest(tx, data);
        if(request != null) {
            return performRequest(request, tx, database, currentData);
        } else {
            Logger.warn("No request produced for transaction: " + tx);
        }
        return null;
    }

    /**
     * Sends a SimpleRequest over HttpURLConnection and hands the code and body to handleResponse.
     * Returns null when the transaction is already done or ends up on hold; any other request type
     * gets a response built with code -1.
     */
    private TransactionResult performRequest(Request request, Transaction tx, SqlDatabase database, Payload currentData) {
        if(tx.isDone()) {
            return null;
        }

        if(request instanceof SimpleRequest) {
            SimpleRequest networkRequest = (SimpleRequest) request;

            StringBuilder url = new StringBuilder(networkRequest.getUri().toString());
            HttpURLConnection connection = null;
            int responseCode = 0;
            byte[] responseData = null;
            try {
                try {
                    URL _url = new URL(url.toString());
                    connection = (HttpURLConnection) _url.openConnection();

                    if(offline) {
                        connection.setUseCaches(false);
                    }

                    connection.setRequestMethod(networkRequest.getMethod());

                    if(networkRequest.getBody() != null) {
                        networkRequest.getBody().prepare(connection);
                    }

                    if (networkRequest.getData() != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", networkRequest.getContentType());
                        connection.setRequestProperty("Content-Length", String.valueOf(networkRequest.getData().length));

                        OutputStream outputStream = connection.getOutputStream();
                        outputStream.write(networkRequest.getData());
                        outputStream.flush();
                        outputStream.close();

                    }

                    // getResponseCode is the last step, so an IOException before it leaves the
                    // code at 0. While online the failure is not held and flows on to
                    // handleResponse with no body, since code 0 selects no stream.
                    responseCode = connection.getResponseCode();
                } catch(IOException ex) {
                    // hold the transaction until connectivity returns
                    if(offline && !tx.isDone()) {
                        hold(tx);
                    }
                }

                // Reaching here with a connection and no hold counts as being back online: the
                // offline flag is cleared and every on-hold transaction is resumed.
                if(tx.getState() != TransactionState.TX_ON_HOLD && connection != null) {
                    if (offline) {
                        offline = false;
                        resumeAll();
                    }

                    if (networkRequest.getBody() != null) {
                        networkRequest.getBody().onResponse(connection);
                    }

                    if (connection.getDoInput()) {
                        responseData = readResponseBody(connection, responseCode);
                    }
                }
            } catch(IOException ex) {
                // A failure while reading the body drops it; the response code already read is
                // kept.
                responseData = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // A held transaction returns no result, so processNext leaves it in the queue instead
            // of completing it.
            if(tx.getState() != TransactionState.TX_ON_HOLD) {
                return handleResponse(networkRequest, tx, responseCode, responseData, database, currentData);
            }
        } else {
            Logger.warn("Unhandled transaction request type: " + request.getClass());
            return responseProcessor.createResponse(tx, -1, null, currentData);
        }
        return null;
    }

    /**
     * Runs one ready transaction through the executing, cache-read and fetch stages, checking
     * isDone before each stage so a transaction that becomes done midway skips the rest. A held
     * one stays queued; a done one is removed without a result; anything else completes, even with
     * a null result.
     */
    private void processNext() {
        Transaction tx = queue.nextReady();
        if(tx == null) {
            return;
        }

        if(!tx.isDone()) {
            markExecuting(tx);
        }

        Payload currentData = null;
        if(!tx.isDone()) {
            currentData = loadCachedResponse(tx);
        }

        TransactionResult result = null;
        if(!tx.isDone()) {
            result = fetchResponse(tx, currentData);
        }

        if(tx.getState() != TransactionState.TX_ON_HOLD) {
            if (tx.isDone()) {
                removeCompleted(tx);
            } else {
                complete(tx, result);
            }
        }
    }

    /**
     * Writes the transaction's headers as a flat JSON object; the same text is stored by
     * persistQueue and matched by deleteFromCache.
     */
    private String serializeAttributes(Transaction tx) throws JSONException {
        JSONObject json = new JSONObject();
        for(Map.Entry<String, String> entry : tx.getHeaders().entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json.toString();
    }

    /**
     * Rewrites the tx table from scratch with one row per dispatched transaction; others are not
     * saved. Runs on the database thread through persist.
     */
    private void persistQueue() {
        Database database = getHelper();
        if(database == null) {
            Logger.error(String.format(Locale.US, "No db handle for guid %s", guid));
            return;
        }

        database.delete("tx", null, null);

        // One map is reused for every row, which is why a failed serialization removes the
        // attributes key rather than leaving the previous row's value in place.
        HashMap<DbColumn, Object> rowData = new HashMap<>();
        for(Transaction tx : queue.getTransactionsFor(null)) {
            if(!tx.isDispatched()) {
                continue;
            }

            rowData.put(guidColumn, tx.getGuid().toString());
            try {
                rowData.put(requestAttributesColumn, serializeAttributes(tx));
            } catch(JSONException e) {
                Logger.error(String.format(Locale.US, "Error serializing request attributes to JSON from trans: %s", tx));
                rowData.remove(requestAttributesColumn);
            }
            rowData.put(cacheControlColumn, tx.getCacheMode().toString());
            // The attempt count is saved as the sequence and restored into attempts by onOpen.
            rowData.put(sequenceColumn, tx.getAttempts());
            database.insert("tx", rowData);
        }
    }

    public void persist() {
        DbExecutors.executor.runBlocking(this::persistQueue);
    }

    /**
     * Drops the transaction from the queue, schedules another pass only while others remain, then
     * deletes its saved row.
     */
    private void removeCompleted(Transaction tx) {
        queue.removeTransaction(tx);

        if(queue.size() > 0) {
            schedule();
        }
        deleteFromCache(tx);
    }

    /**
     * Deletes, on the database thread, the saved row matching both the guid and the serialized
     * headers; a row matches only if serialization yields the same text as when it was persisted.
     */
    private void deleteFromCache(final Transaction tx) {
        final Database database = getHelper();
        if(database == null) {
            Logger.error(String.format(Locale.US, "No db handle for guid %s", guid));
            return;
        }

        DbExecutors.executor.runBlocking(new Runnable() {
            @Override
            public void run() {
                try {
                    String where = String.format(Locale.US, "%s = ? AND %s = ?", guidColumn.getName(), requestAttributesColumn.getName());
                    String[] params = new String[]{
                        tx.getGuid().toString(),
                        serializeAttributes(tx)
                    };
                    database.delete("tx", where, params);
                } catch(JSONException e) {
                    Logger.error("Error removing completed transaction from cache", e);
                }
            }
        });
    }

    /**
     * Holds the transaction and its successors, raises its backoff factor, and after the computed
     * delay in milliseconds returns it to pending if it is still on hold.
     */
    private void scheduleRetry(final Transaction tx) {
        hold(tx);

        tx.setBackoffFactor(tx.getBackoffFactor() + 1);

        long timeout = tx.computeBackoff();

        retryScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                // If something else has already resumed it, such as regained connectivity, the
                // timer does nothing.
                if (tx.getState() == TransactionState.TX_ON_HOLD) {
                    tx.setState(TransactionState.TX_PENDING);
                    schedule();
                }
            }
        }, timeout);
    }

    /**
     * Tracks connectivity in the offline flag; regaining it resumes every on-hold transaction.
     */
    private void registerNetworkListener() {
        MfrApplication.getInstance().getConnectivity().addListener(new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean available) {
                offline = !available;
                if(available) {
                    resumeAll();
                }
            }
        }, true);
    }

    /**
     * Resumes on-hold transactions of every base that has a request factory, then schedules one
     * more pass even if none were resumed.
     */
    private void resumeAll() {
        resumePendingFor(null);
        schedule();
    }

    /**
     * Reads the success body for 2xx codes and the error body for 4xx and 5xx. Any other code,
     * including 0, or a failure to open the stream, gives null. A gzip content encoding is
     * unwrapped.
     */
    private byte[] readResponseBody(HttpURLConnection connection, int responseCode) throws IOException {
        InputStream inputStream;
        try {
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else if (responseCode >= 400 && responseCode < 600) {
                inputStream = connection.getErrorStream();
            } else {
                inputStream = null;
            }
        } catch(IOException inner) {
            inputStream = null;
        }
        if(inputStream != null) {
            if("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                inputStream = new GZIPInputStream(inputStream);
            }

            // Content length only sizes the buffer's starting capacity; -1 (unknown) becomes 1024,
            // and the buffer grows as needed.
            int maxSize = connection.getContentLength();
            if(maxSize == -1) {
                maxSize = 1024;
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream(maxSize);
            CsvCodec.copy(inputStream, buffer, 1024);
            return buffer.toByteArray();
        }
        return null;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * Row layout of the tx table: guid and cache mode are required text, the headers JSON may be
     * null, and sequence holds the attempt count.
     */
    private static DbColumn guidColumn = new DbColumn("guid", DbColumn.ColumnType.Text, "TEXT NOT NULL");
    private static DbColumn requestAttributesColumn = new DbColumn("request_attributes", DbColumn.ColumnType.Text, "TEXT");
    private static DbColumn cacheControlColumn = new DbColumn("cache_control", DbColumn.ColumnType.Text, "TEXT NOT NULL");
    private static DbColumn sequenceColumn = new DbColumn("sequence", DbColumn.ColumnType.Integer, "INTEGER NOT NULL");
    private static DbColumn[] columns = {guidColumn, requestAttributesColumn, cacheControlColumn, sequenceColumn};

    @Override
    public void onCreate(Database database) {
        database.createTable("tx", columns);
    }

    /**
     * Rebuilds the queue from every saved row. Each comes back dispatched and on hold, so it runs
     * only after resumePendingFor finds a request factory for its base.
     */
    @Override
    public void onOpen(Database database) {
        database.select("tx", columns, null, null, new Database.RowProcessor() {
            @Override
            public void processRow(int row, Map<DbColumn, Object> data) {
                Guid requestGuid = Guid.parse(data.get(guidColumn).toString());
                String rawParams = data.get(requestAttributesColumn).toString();
                Map<String, String> attributes = null;

                try {
                    JSONObject json = new JSONObject(rawParams);
                    // An empty or unparsable JSON object leaves the attributes null.
                    if(json.length() > 0) {
                        attributes = new HashMap<>();
                        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                            String attribName = iter.next();
                            attributes.put(attribName, json.getString(attribName));
                        }
                    }
                } catch (JSONException e) {
                    Logger.error("Could not parse stored transaction request attributes as JSON: " + rawParams, e);
                }

                // valueOf needs an exact constant name; an unknown name throws
                // IllegalArgumentException.
                Transaction.CacheMode cacheControl = Transaction.CacheMode.valueOf(data.get(cacheControlColumn).toString());
                Transaction tx = new Transaction(requestGuid, attributes, null, cacheControl);
                tx.setState(TransactionState.TX_ON_HOLD);
                tx.setDispatched(true);
                Object attempts = data.get(sequenceColumn);
                // A non-Integer sequence value restores as 0, which makes the transaction
                // unsequenced.
                tx.setAttempts(attempts instanceof Integer ? (Integer) attempts : 0);
                queue.addTransaction(tx);
            }
        });
    }

    /**
     * Ordered list of queued transactions that also listens to each one, removing it when it
     * reports completion.
     */
    private static class TransactionQueue implements Transaction.TransactionListener {
        private final ArrayList<Transaction> transactions = new ArrayList<>();

        private synchronized void addTransaction(Transaction tx) {
            // A new duplicate replaces an existing one only while both are pending or on hold. The
            // old one is detached and marked discarded; its filters move to the new one, so their
            // listeners still get the result.
            Transaction existing = findConflict(tx);
            if(existing != null) {
                tx.getFilters().addAll(existing.getFilters());
                existing.getFilters().clear();
                removeTransaction(existing);
                existing.setState(TransactionState.TX_DISCARDED);
            }

            transactions.add(tx);
            tx.addListener(this);
        }

        /**
         * Returns the first ready transaction in insertion order. Example: given [A attempts 3
         * pending, B attempts 1 on hold, C attempts 0 pending] with A and B under one base, A
         * waits for B and B is not pending, so C is returned.
         */
        private synchronized Transaction nextReady() {
            for(Transaction tx : transactions) {
                if(isReady(tx)) {
                    return tx;
                }
            }
            return null;
        }

        /**
         * Among transactions with attempts above zero under the base (null meaning all), returns
         * the one with the smallest count, keeping the earliest on ties. Unsequenced ones are
         * ignored, so the result may be null.
         */
        private synchronized Transaction findLowestSequence(Guid baseGuid) {
            Transaction lowest = null;
            for(Transaction check : transactions) {
                if((baseGuid != null && !baseGuid.matches(check.getGuid().getBase())) || check.getAttempts() == 0) {
                    continue;
                }

                if(lowest == null || check.getAttempts() < lowest.getAttempts()) {
                    lowest = check;
                }
            }
            return lowest;
        }

        /**
         * A conflict is the first duplicate where both the new and the queued transaction are
         * pending or on hold.
         */
        private synchronized Transaction findConflict(Transaction tx) {
            for(Transaction check : transactions) {
                if(tx.isDuplicateOf(check) && canTransition(tx, check.getState())) {
                    return check;
                }
            }
            return null;
        }

        /**
         * Successors share the base and have a strictly higher, nonzero attempt count. For
         * attempts 2, counts 3 and 5 qualify; 2 and 0 do not.
         */
        private synchronized List<Transaction> findSuccessors(Transaction tx) {
            ArrayList<Transaction> successors = new ArrayList<>();
            Guid baseGuid = tx.getGuid().getBase();

            for(Transaction check : transactions) {
                if(!baseGuid.matches(check.getGuid().getBase()) || check.getAttempts() == 0 || check.getAttempts() <= tx.getAttempts()) {
                    continue;
                }
                successors.add(check);
            }
            return successors;
        }

        /**
         * Only pending transactions are ready, and a sequenced one only while it has the lowest
         * count of its base. Called with the lock held from nextReady.
         */
        private boolean isReady(Transaction tx) {
            if(tx.getState() != TransactionState.TX_PENDING) {
                return false;
            }

            if(tx.getAttempts() > 0) {
                Transaction lowest = findLowestSequence(tx.getGuid().getBase());
                return tx == lowest;
            }
            return true;
        }

        private synchronized boolean canTransition(Transaction tx, TransactionState fromState) {
            TransactionState currentState = tx.getState();
            if (currentState == TransactionState.TX_PENDING || tx.getState() == TransactionState.TX_ON_HOLD) {
                return fromState == TransactionState.TX_PENDING || fromState == TransactionState.TX_ON_HOLD;
            }
            return false;
        }

        /**
         * Also detaches the queue as a listener, so the transaction's later completion cannot
         * reach it.
         */
        private synchronized boolean removeTransaction(Transaction tx) {
            boolean result = transactions.remove(tx);
            tx.removeListener(this);
            return result;
        }

        /**
         * A null pattern returns a snapshot of every queued transaction.
         */
        private synchronized List<Transaction> getTransactionsFor(Guid pattern) {
            ArrayList<Transaction> result = new ArrayList<>();
            for(Transaction tx : transactions) {
                if(pattern != null && !pattern.matches(tx.getGuid().getBase())) {
                    continue;
                }
                result.add(tx);
            }
            return result;
        }

        private synchronized List<Transaction> getOnHoldFor(Guid pattern) {
            ArrayList<Transaction> result = new ArrayList<>();
            for(Transaction tx : transactions) {
                if(tx.getState() != TransactionState.TX_ON_HOLD || (pattern != null && !pattern.matches(tx.getGuid().getBase()))) {
                    continue;
                }
                result.add(tx);
            }
            return result;
        }

        private int size() {
            return transactions.size();
        }

        /**
         * Completion reported by the transaction itself removes it from the queue.
         */
        @Override
        public void onComplete(Transaction tx) {
            removeTransaction(tx);
        }
    }
}
