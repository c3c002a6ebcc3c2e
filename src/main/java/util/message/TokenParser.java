package util.message;

import java.util.BitSet;

import util.hash.CharSource;

/**
 * Low level parser for tokens such as attribute names and values.
 */
public class TokenParser {

    public final static TokenParser instance = new TokenParser();

    /**
     * Reads a token up to the next delimiter or whitespace and appends it to dst.
     */
    public void readToken(
            final CharSource buf,
            final ParserCursor cursor,
            final BitSet delimiters,
            final StringBuilder dst) {

        // The cursor only moves after the scan, so it ends on the first delimiter or whitespace,
        // or at the upper bound.
        int pos = cursor.getPos();
        final int indexFrom = cursor.getPos();
        final int indexTo = cursor.getUpperBound();
        for (int i = indexFrom; i < indexTo; i++) {
            final char current = buf.charAt(i);
            // A null delimiter set means only whitespace ends a token.
            if ((delimiters != null && delimiters.get(current)) || isWhitespace(current)) {
                break;
            } else {
                pos++;
                dst.append(current);
            }
        }
        cursor.updatePos(pos);
    }

    /**
     * Reads a value up to the next delimiter, joining whitespace-separated tokens with a single space.
     */
    public String readValue(
            final CharSource buf,
            final ParserCursor cursor,
            final BitSet delimiters) {
        final StringBuilder dst = new StringBuilder();
        boolean whitespace = false;
        // Stops at a delimiter or at the end, leaving the cursor on the delimiter, which it does
        // not consume.
        while (!cursor.atEnd()) {
            final char current = buf.charAt(cursor.getPos());
            if (delimiters != null && delimiters.get(current)) {
                break;
            } else if (isWhitespace(current)) {
                skipWhitespace(buf, cursor);
                whitespace = true;
            } else {

                // Leading and trailing whitespace is dropped and inner runs collapse to one space,
                // so "  a \t b  ;" yields "a b" and stops at ';'.
                if (whitespace && dst.length() > 0) {
                    dst.append(' ');
                }
                readToken(buf, cursor, delimiters, dst);
                whitespace = false;
            }
        }
        return dst.toString();
    }

    /**
     * Skips whitespace characters from the current cursor location.
     */
    public void skipWhitespace(final CharSource buf,
            final ParserCursor cursor) {
        int pos = cursor.getPos();
        final int indexFrom = cursor.getPos();
        final int indexTo = cursor.getUpperBound();
        for (int i = indexFrom; i < indexTo; i++) {
            final char current = buf.charAt(i);
            if (isWhitespace(current)) {
                pos++;
            } else {
                break;
            }
        }
        cursor.updatePos(pos);
    }

    /**
     * Only space, tab, CR and LF count as whitespace, not the wider Character.isWhitespace set.
     */
    public static boolean isWhitespace(final char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }

}
