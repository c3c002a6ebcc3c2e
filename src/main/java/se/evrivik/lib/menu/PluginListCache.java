/*
 * Lazily created singleton with no members of its own besides its BaseSingleton base; getInstance
 * builds it on the first call and returns that instance afterwards.
 */
package se.evrivik.lib.menu;

import base.BaseSingleton;

public class PluginListCache extends BaseSingleton
{
    private static PluginListCache instance;

    private PluginListCache()
    {
    }

    public static PluginListCache getInstance()
    {
        if (instance == null)
        {
            instance = new PluginListCache();
        }
        return instance;
    }
}
