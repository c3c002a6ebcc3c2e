/*
 * A Transport that exchanges raw command and response APDU bytes and reports its connection state.
 */
package apdu;

import java.io.IOException;

import transport.Transport;
import transport.TransportInfo;

public interface ApduChannel extends Transport {
    TransportInfo getTransportInfo();
    byte[] transceive(byte[] commandApdu) throws IOException;
    boolean isConnected();
}
