package se.evrivik.lib.menu;

/**
 * Told when another fragment is placed over it (hide) and when it is shown again (show).
 */
public interface Overlay
{
    void hide();

    void show();
}
