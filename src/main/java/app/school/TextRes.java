/*
 * Declares two integer constants, labelRes and hintRes, for lookups elsewhere.
 */
package app.school;

public final class TextRes {
    public static final int labelRes = 2131099800;
    public static final int hintRes = 2131099803;
}
