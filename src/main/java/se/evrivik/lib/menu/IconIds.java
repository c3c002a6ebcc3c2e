/*
 * Holds one int constant, iconId, as a compile-time value.
 */
package se.evrivik.lib.menu;

public final class IconIds {
    public static final int iconId = 2130837505;
}
