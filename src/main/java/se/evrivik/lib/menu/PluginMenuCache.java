/*
 * Lazily created singleton with no members of its own besides its BaseSingleton base; getInstance
 * builds it on the first call and returns that instance afterwards.
 */
package se.evrivik.lib.menu;

import base.BaseSingleton;

public class PluginMenuCache extends BaseSingleton
{
    private static PluginMenuCache instance;

    private PluginMenuCache()
    {
    }

    public static PluginMenuCache getInstance()
    {
        if (instance == null)
        {
            instance = new PluginMenuCache();
        }
        return instance;
    }
}
