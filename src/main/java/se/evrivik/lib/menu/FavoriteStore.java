/*
 * Keeps a favorite state for each entry in the application's preferences, under a key prefix built
 * from the owning plugin's id followed by the entry's plugin id. A missing or unknown stored value
 * reads as Default, and shouldDiscard and isFavorite then fall back to the entry's initial
 * favorite flag; locked favorites bypass the stored state in both. migrateServicesPrefs moves
 * string values stored under the ServiceFavState prefix into this store's keys and removes the old
 * keys.
 */
package se.evrivik.lib.menu;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.Logger;
import app.plugin.PluginInfo;
import se.evrivik.lib.mfr.plugin.PluginMenuPlugin;

/**
 * Stores favorite/discard preferences for plugins.
 *
 * Preference keys are on the format se.evrivik.lib.mfr.&lt;pluginId&gt;.FavState.&lt;itemId&gt;
 */
public class FavoriteStore
{
    public enum FavoriteState
    {
        Favorite, Discarded, Default;

        /**
         * Compares case-insensitively against the constant names, e.g. 'favorite' gives Favorite;
         * null or any unknown text gives Default.
         */
        public static FavoriteState parse(String name)
        {
            for (FavoriteState value : values())
            {
                if (value.name().equalsIgnoreCase(name))
                {
                    return value;
                }
            }
            return Default;
        }
    }

    private final PrefixedPreferences prefs;
    /**
     * Set once in the constructor; prefixKey appends an entry's plugin id to it.
     */
    private final String keyPrefix;

    public FavoriteStore(PluginMenuPlugin plugin)
    {
        // For example, plugin id "news" gives the prefix "se.evrivik.lib.mfr.news.FavState.", and
        // the plugin's own id is appended to it.
        this.keyPrefix = String.format("se.evrivik.lib.mfr.%s.FavState.", plugin.getPluginId());
        // The preferences come from the application singleton, so that singleton must exist before
        // a store is built.
        this.prefs = MfrApplication.getInstance().getPreferences();
    }

    private FavoriteState loadState(String key)
    {
        String prefKey = prefixKey(key);
        // A missing key reads as null, which parse turns into Default.
        String preference = prefs.getString(prefKey, null);
        return FavoriteState.parse(preference);
    }

    private void saveState(FavoriteState state, String key)
    {
        String prefKey = prefixKey(key);
        prefs.putString(prefKey, state.name());
    }

    public boolean shouldDiscard(PluginInfo pluginInfo)
    {
        // locked plugins are never discarded
        if (pluginInfo.isLockedFavorite())
        {
            return false;
        }

        // getState reads the preferences on every call.
        switch (getState(pluginInfo))
        {
            case Favorite:
            {
                return false;
            }
            case Discarded:
            {
                return true;
            }
            case Default:
            {
                // default discard state is the opposite of the initial keep state
                return !pluginInfo.isInitialFavorite();
            }
            default:
            {
                Logger.debug("Unknown favorite state: " + getState(pluginInfo));
            }
        }
        return false;
    }

    /**
     * Resolves the state like shouldDiscard, except that a locked favorite gives false here as
     * well. For an unlocked entry the result is always the negation of shouldDiscard; e.g. Default
     * with an initial favorite gives true here and false there.
     */
    public boolean isFavorite(PluginInfo pluginInfo)
    {
        if (pluginInfo.isLockedFavorite())
        {
            return false;
        }
        switch (getState(pluginInfo))
        {
            case Favorite:
            {
                return true;
            }
            case Discarded:
            {
                return false;
            }
            case Default:
            {
                return pluginInfo.isInitialFavorite();
            }
            default:
            {
                Logger.debug("Unknown favorite state: " + getState(pluginInfo));
            }
        }
        return false;
    }

    /**
     * Attempts to migrate preferences that were stored by servicesPrefs into respective individual plugin preference
     * sets.
     */
    public void migrateServicesPrefs()
    {
        try
        {
            // Group 1 holds everything after 'ServiceFavState.', which becomes the entry id; e.g.
            // a key ending in 'ServiceFavState.mail' gives the id 'mail'.
            Pattern pattern = Pattern.compile("^se\\.evrivik\\.lib\\.mfr\\.ServiceFavState\\.(.*)$");
            Map<String, ?> allValues = prefs.getPrefixedValues("se.evrivik.lib.mfr.ServiceFavState");
            for (Map.Entry<String, ?> entry : allValues.entrySet())
            {
                String key = entry.getKey();
                Matcher matcher = pattern.matcher(key);
                // Keys that fail the pattern, or whose values are not strings, are logged and left
                // in place.
                if (matcher.matches() && (entry.getValue() instanceof String))
                {
                    String itemId = matcher.group(1);
                    String valueString = (String) entry.getValue();
                    FavoriteState state = FavoriteState.parse(valueString);
                    // The new key is written before the old one is removed, so a failure between
                    // the two steps leaves the value stored in both places rather than in neither.
                    saveState(state, itemId);
                    prefs.remove(key);
                    Logger.debug("ServicesPrefs migration: Migrated '" + key + "' = '" + valueString + "'");
                }
                else
                {
                    Logger.debug("ServicesPrefs migration: Not migrating '" + key + "'");
                }
            }
        }
        catch (RuntimeException e)
        {
            // A runtime failure stops the loop at that entry; entries already moved stay moved.
            Logger.error("Failed migrating services prefs", e);
        }
    }

    private String prefixKey(String key)
    {
        return this.keyPrefix + key;
    }

    /**
     * The state is keyed by the entry's plugin id, so entries that share an id also share a state.
     */
    public FavoriteState getState(PluginInfo pluginInfo)
    {
        return loadState(pluginInfo.getPluginId());
    }

    public boolean shouldKeep(PluginInfo item)
    {
        return !shouldDiscard(item);
    }

    /**
     * Overwrites any stored state; storing Default makes the entry follow its initial favorite
     * flag again.
     */
    public void setState(FavoriteState data, PluginInfo info)
    {
        saveState(data, info.getPluginId());
    }
}
