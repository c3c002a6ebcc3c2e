/*
 * Declares an empty final class with no fields or methods.
 */
package se.evrivik.lib.menu;

public final class FeedbackUnused {
}
