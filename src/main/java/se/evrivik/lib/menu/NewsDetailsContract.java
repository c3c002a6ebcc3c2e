/*
 * Marker interface implemented by NewsDetailsFragment; it declares no members.
 */
package se.evrivik.lib.menu;

public interface NewsDetailsContract
{
}
