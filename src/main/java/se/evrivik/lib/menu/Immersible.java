package se.evrivik.lib.menu;

/**
 * A fragment that handles the back key itself while it is immersed in its own navigation.
 */
public interface Immersible
{
    /**
     * @return true if the fragment consumed the back navigation, false to let the host handle it.
     */
    boolean isImmersive();
}
