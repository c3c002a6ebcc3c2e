package se.evrivik.lib.menu;

import base.BaseSingleton;

/**
 * Singleton helper of this application.
 *
 */
public class SharedHelper extends BaseSingleton
{
    /**
     * The global singleton.
     */
    private static SharedHelper instance;
    
    private SharedHelper()
    {
    }
    
    /**
     * Get the singleton instance.
     *
     * @return The global instance.
     */
    public static SharedHelper getInstance()
    {
        // Lazy and unsynchronized, so a single instance is only guaranteed if getInstance is
        // called from one thread.
        if (instance == null)
        {
            instance = new SharedHelper();
        }
        return instance;
    }
}
