/*
 * Declares an empty final class that cannot be subclassed, holding no members.
 */
package se.evrivik.lib.menu;

public final class MfrConstants {
}
