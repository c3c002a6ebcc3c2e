package http;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the socket factory and the SSL protocols that UrlConnectionHttpClient's connections use.
 */
class ConnectionFactory {
    static final List<String> defaultProtocols = Arrays.asList("TLSv1.2", "TLSv1.3");

    private final SSLSocketFactory socketFactory;
    private final List<String> protocols;

    ConnectionFactory(SSLSocketFactory socketFactory, List<String> protocols) {
        this.socketFactory = socketFactory;
        this.protocols = protocols;
    }
}
