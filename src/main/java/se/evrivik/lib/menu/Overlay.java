package se.evrivik.lib.menu;

/**
 * Told when another plugin is laid over it (hide) and when it shows again (show2).
 */
public interface Overlay {
    void hide();

    void show2();
}
