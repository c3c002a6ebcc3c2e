package se.evrivik.lib.menu;

/**
 * Receives a navigation result.
 */
public interface ResultListener
{

    /**
     * Called with the navigation result.
     *
     * @param nav The navigation result.
     */
    void onResult(Navigation nav);


}
