package se.evrivik.lib.menu;

/**
 * A fragment that can take over the back key: isImmersive() returns true when it consumed it.
 */
public interface Immersible {
    boolean isImmersive();
}
