/*
 * Lists the two APDU length-field forms, short and extended.
 */
package apdu;

public enum LengthEncoding {
    SHORT,
    EXTENDED
}
