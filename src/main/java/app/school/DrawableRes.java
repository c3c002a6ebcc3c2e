/*
 * Declares a single integer constant, icon, for lookups elsewhere in the program.
 */
package app.school;

public final class DrawableRes {
    public static final int icon = 2130837504;
}
