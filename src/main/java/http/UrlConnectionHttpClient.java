/*
 * Builds HTTP clients whose builder settings are resolved in the private constructor, where each
 * null setting is replaced by a default. The constructor also joins a TLS socket factory and a
 * protocol list into one ConnectionFactory. getInstance lazily creates a single shared client with
 * an explicit retry configuration, while newBuilder lets callers create separate clients. The
 * builder exposes only a retry policy setter, so its other fields stay null and always take the
 * constructor defaults.
 */
package http;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import app.storage.Provider;

public class UrlConnectionHttpClient
        extends BaseHttpClient {

    private static final Object className = UrlConnectionHttpClient.class.getName();

    /**
     * Holds the shared client; it starts empty and is filled on the first getInstance call.
     */
    private static final transient AtomicReference<UrlConnectionHttpClient> instance =
            new AtomicReference<>(null);

    private final RetryPolicy<Object> retryPolicy;
    private final int streamBufferSize;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    /**
     * Optional suppliers kept beside the fixed timeouts; they are stored exactly as given and may
     * be null.
     */
    private final Provider<Integer> connectTimeoutMsSupplier;
    private final Provider<Integer> readTimeoutMsSupplier;
    private final ConnectionFactory connectionFactory;

    /**
     * Get an instance of UrlConnectionHttpClient.
     *
     * @return a UrlConnectionHttpClient instance.
     */
    public static synchronized UrlConnectionHttpClient getInstance() {
        // The method is synchronized, so this check and the store run under the class lock and
        // only one client is ever built and kept.
        if (instance.get() == null) {
            // The retry configuration passes maxRetries 1, backoffMultiplier 2 and initialDelayMs
            // 1000, accepts every result, returns false for retryOnResponse and returns true for
            // retryOnException.
            instance.compareAndSet(
                    null,
                    UrlConnectionHttpClient.newBuilder()
                            .setRetryPolicy(
                                    RetryConfig.builder()
                                            .maxRetries(1)
                                            .backoffMultiplier(2)
                                            .isAcceptable((result) -> true)
                                            .initialDelayMs(1000)
                                            .retryOnResponse((result) -> false)
                                            .retryOnException((failure) -> true)
                                            .build())
                            .build());
        }

        // Reads back from the reference so every caller receives the same stored client.
        return instance.get();
    }

    private UrlConnectionHttpClient(
            @Nullable
            final RetryPolicy<Object> retryPolicy,

            @Nullable
            final Integer streamBufferSize,

            @Nullable
            final Integer connectTimeoutMs,

            @Nullable
            final Integer readTimeoutMs,

            @Nullable
            final Provider<Integer> connectTimeoutMsSupplier,

            @Nullable
            final Provider<Integer> readTimeoutMsSupplier,

            @Nullable
            final List<String> supportedSslProtocols,

            @Nullable
            final SSLContext sslContext) {

        // Each null argument falls back to a default: DefaultRetryPolicy, a buffer size of 1024,
        // and 30000 ms for both connect and read timeouts.
        this.retryPolicy = (retryPolicy == null) ? new DefaultRetryPolicy() : retryPolicy;
        this.streamBufferSize = streamBufferSize != null ? streamBufferSize : 1024;
        this.connectTimeoutMs =
                connectTimeoutMs != null ? connectTimeoutMs : 30000;

        this.readTimeoutMs =
                readTimeoutMs != null ? readTimeoutMs : 30000;

        // Suppliers get no default, so a null supplier stays null here.
        this.connectTimeoutMsSupplier = connectTimeoutMsSupplier;
        this.readTimeoutMsSupplier = readTimeoutMsSupplier;

        // A null list selects ConnectionFactory.defaultProtocols; a supplied list, even an empty
        // one, is used as given.
        final List<String> protocols =
                supportedSslProtocols == null
                        ? ConnectionFactory.defaultProtocols
                        : supportedSslProtocols;

        // Without an SSLContext the platform default factory is used; the cast is needed because
        // getDefault is declared to return SocketFactory.
        if (sslContext == null) {
            this.connectionFactory =
                    new ConnectionFactory(
                            (SSLSocketFactory) SSLSocketFactory.getDefault(),
                            protocols);
        } else {
            // With an SSLContext, connections use that context's socket factory, so the TLS
            // settings configured on it apply.
            this.connectionFactory =
                    new ConnectionFactory(
                            sslContext.getSocketFactory(),
                            protocols);
        }
    }

    /**
     * Each call returns a fresh builder with every field unset.
     */
    public static UrlConnectionHttpClientBuilder newBuilder() {
        return new UrlConnectionHttpClientBuilder();
    }

    /**
     * A builder class for constructing an instance of UrlConnectionHttpClient.
     */
    @java.lang.SuppressWarnings("all")
    public static class UrlConnectionHttpClientBuilder {
        /**
         * All fields start null; build hands them unchanged to the constructor, which supplies the
         * defaults.
         */
        private RetryPolicy<Object> retryPolicy;
        private Integer streamBufferSize;
        private Integer connectTimeoutMs;
        private Integer readTimeoutMs;
        private Provider<Integer> connectTimeoutMsSupplier;
        private Provider<Integer> readTimeoutMsSupplier;
        private List<String> supportedSslProtocols;
        private SSLContext sslContext;

        /**
         * Package-private, so code outside the http package can get a builder only through
         * newBuilder.
         */
        UrlConnectionHttpClientBuilder() {
        }

        /**
         * Set the retry policy used by the client; null selects the default policy.
         *
         * @return this builder
         */
        public UrlConnectionHttpClientBuilder setRetryPolicy(
                @Nullable
                final RetryPolicy<Object> retryPolicy) {
            this.retryPolicy = retryPolicy;
            return this;
        }

        /**
         * Every call creates a new client and leaves the shared getInstance client untouched.
         */
        public UrlConnectionHttpClient build() {
            return new UrlConnectionHttpClient(
                    retryPolicy,
                    streamBufferSize,
                    connectTimeoutMs,
                    readTimeoutMs,
                    connectTimeoutMsSupplier,
                    readTimeoutMsSupplier,
                    supportedSslProtocols,
                    sslContext);
        }

        /**
         * Renders each builder field by name, printing null for any field left unset.
         */
        public String toString() {
            return "UrlConnectionHttpClient.UrlConnectionHttpClientBuilder(retryPolicy=" + this.retryPolicy + ", streamBufferSize=" + this.streamBufferSize + ", connectTimeoutMs=" + this.connectTimeoutMs + ", readTimeoutMs=" + this.readTimeoutMs + ", connectTimeoutMsSupplier=" + this.connectTimeoutMsSupplier + ", readTimeoutMsSupplier=" + this.readTimeoutMsSupplier + ", supportedSslProtocols=" + this.supportedSslProtocols + ", sslContext=" + this.sslContext + ")";
        }
    }
}
