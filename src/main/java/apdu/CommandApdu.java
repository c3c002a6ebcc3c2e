/*
 * Holds the four header bytes and the data field of a command APDU, checking when it is built that
 * each header value fits in one byte, and returning a copy of the data on each read.
 */
package apdu;

import java.util.Arrays;

import javax.annotation.Nullable;

public class CommandApdu {
    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte[] data;

    private CommandApdu(byte cla, byte ins, byte p1, byte p2, @Nullable byte[] data) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;

        // Null data becomes an empty array, so getData never returns null.
        this.data = data == null
                ? new byte[0]
                : data;
    }

    public CommandApdu(int cla, int ins, int p1, int p2, @Nullable byte[] data) {
        this(checkByteRange(cla, "CLA"),
                checkByteRange(ins, "INS"),
                checkByteRange(p1, "P1"),
                checkByteRange(p2, "P2"),
                data);
    }

    private static byte checkByteRange(int value, String name) {
        // Both signed and unsigned forms pass: 0xA4 (164) and -92 cast to the same byte, while 256
        // or -129 throw.
        if (value > 255 || value < -128)
            throw new IllegalArgumentException("Invalid value for " + name + ", must fit in a byte");
        return (byte)value;
    }

    public byte getCla() {
        return cla;
    }

    public byte[] getData() {
        // A fresh copy on each call keeps callers from changing the stored data.
        return Arrays.copyOf(data, data.length);
    }

    public byte getIns() {
        return ins;
    }

    public byte getP1() {
        return p1;
    }

    public byte getP2() {
        return p2;
    }
}
