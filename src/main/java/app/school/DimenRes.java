/*
 * Declares a single integer constant, valueRes, for lookups elsewhere in the program.
 */
package app.school;

public final class DimenRes {
    public static final int valueRes = 2131165376;
}
