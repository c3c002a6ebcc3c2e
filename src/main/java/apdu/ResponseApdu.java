/*
 * Keeps its own copy of a response APDU and splits it into the payload and the trailing two-byte
 * status word.
 */
package apdu;

import java.util.Arrays;

public class ResponseApdu {
    private final byte[] data;

    public ResponseApdu(byte[] data) {
        if (data.length < 2)
            throw new IllegalArgumentException("Invalid APDU response data");

        this.data = Arrays.copyOf(data, data.length);
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(data, 0, data.length-2);
    }

    public short getStatusWord() {
        // The masks stop sign extension, so trailing bytes 0x90 0x00 give 0x9000, which as a short
        // reads as -28672.
        return (short)(
                ((data[data.length-2] & 0xff) << 8)
                | (data[data.length-1] & 0xff)
        );
    }
}
