package se.evrivik.lib.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

/**
 * Preference wrapper that maps keys to a per server/company prefix for storing two sets of
 * preferences in parallel.
 */
public class PrefixedPreferences {

    private final Context context;

    /**
     * Empty for the first mapping, whose preferences are stored under unprefixed keys.
     */
    private String currentPrefix;

    /**
     * Create a new preferences object by using the current context to fetch a prefix.
     *
     * @param context Context for fetching prefix and preference object.
     */
    public PrefixedPreferences(final Context context) {
        this.context = context;
        // Restored from the default preferences, so the active prefix survives a restart.
        currentPrefix = prefs().getString("mfr.currentPrefix", "");
    }

    /**
     * Get all preferences with the provided prefix. The current prefix will be removed from the
     * returned keys.
     *
     * @param keyPrefix Prefix to append to all key accesses.
     * @return Map of currently persisted preferences.
     */
    public Map<String, ?> getPrefixedValues(final String keyPrefix) {
        final Map<String, Object> values = new HashMap<>();

        // With current prefix "mfr.1." and keyPrefix "x", the key "mfr.1.xy" is returned as "xy".
        final String prefixedKey = withPrefix(keyPrefix);

        for (final Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            final String key = entry.getKey();
            if (key.startsWith(prefixedKey)) {
                values.put(key.substring(currentPrefix.length()), entry.getValue());
            }
        }

        return values;
    }

    /**
     * Add a prefix mapping to the stored map. This method does not change the current active prefix.
     *
     * @param server MFR server.
     * @param guid Company GUID.
     * @return {@code true} if the mapping is new and other mappings already existed,
     * {@code false} otherwise.
     */
    public boolean addPrefixMapping(final String server, final String guid) {
        final String key = buildPrefixKey(server, guid);
        final String mapJson = prefs().getString("mfr.prefixMap", "");

        final Map<String, String> prefixMap = parsePrefixMap(mapJson);
        final boolean isNewPrefix;
        if (!prefixMap.containsKey(key)) {
            // True only when a key is added to a map that already had entries. The first mapping
            // ever added reports false.
            isNewPrefix = !prefixMap.isEmpty();
            // The new index is the map size, giving "", "mfr.1.", "mfr.2." in order. This holds
            // only while mappings are never removed.
            final String prefix = generatePrefix(prefixMap.size());
            prefixMap.put(key, prefix);
            prefs().edit().putString("mfr.prefixMap", encodePrefixMap(prefixMap)).commit();
        } else {
            isNewPrefix = false;
        }
        return isNewPrefix;
    }

    /**
     * Set and persist the current key prefix for the requested combination of MFR server and
     * company GUID.
     *
     * @param server MFR server base URL.
     * @param guid Company GUID.
     */
    public void setCurrentPrefix(final String server, final String guid) {
        // Creates and stores a mapping if this server and company pair has none yet.
        currentPrefix = getOrCreatePrefix(server, guid);

        // Persist the new current prefix.
        prefs().edit().putString("mfr.currentPrefix", currentPrefix).commit();
    }

    /**
     * Get an SharedPreferences instance for the current context.
     *
     * @return SharedPreferences.
     */
    private SharedPreferences prefs() {
        // Every accessor reads the single default preferences file of the application, so all
        // prefix sets share one file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Generate new or get existing key prefix for the requested combination of MFR server and
     * company GUID.
     *
     * <p>The key prefix is used to separate several sets of preferences to avoid using multiple
     * preference files.</p>
     *
     * @param server MFR server base URL.
     * @param guid Company GUID.
     * @return Prefix to use for returned set of preferences.
     */
    private String getOrCreatePrefix(final String server, final String guid) {
        final String key = buildPrefixKey(server, guid);
        final String mapJson = prefs().getString("mfr.prefixMap", "");

        final Map<String, String> prefixMap = parsePrefixMap(mapJson);
        String prefix = prefixMap.get(key);
        if (prefix == null) {
            prefix = generatePrefix(prefixMap.size());
            prefixMap.put(key, prefix);
            prefs().edit().putString("mfr.prefixMap", encodePrefixMap(prefixMap)).commit();
        }

        return prefix;
    }

    /**
     * Check if the current context preferences contains a key.
     *
     * @param key Key to check.
     * @return {@code true} if the key exists.
     */
    public boolean contains(final String key) {
        // All the accessors below go through withPrefix, so they act only on the active set.
        return prefs().contains(withPrefix(key));
    }

    /**
     * Get the value to the provided {@code key} or prefixed key.
     *
     * @param key Key to get value for.
     * @param defValue Value to return if {@code key} is missing.
     * @return Boolean value or {@code defValue}.
     */
    public boolean getBoolean(final String key, final boolean defValue) {
        return prefs().getBoolean(withPrefix(key), defValue);
    }

    /**
     * Get the value to the provided {@code key} or prefixed key.
     *
     * @param key Key to get value for.
     * @param defValue Value to return if {@code key} is missing.
     * @return Integer value or {@code defValue}.
     */
    public int getInt(final String key, final int defValue) {
        return prefs().getInt(withPrefix(key), defValue);
    }

    /**
     * Get the value to the provided {@code key} or prefixed key.
     *
     * @param key Key to get value for.
     * @param defValue Value to return if {@code key} is missing.
     * @return Long value or {@code defValue}.
     */
    public long getLong(final String key, final long defValue) {
        return prefs().getLong(withPrefix(key), defValue);
    }

    /**
     * Get the value to the provided {@code key} or prefixed key.
     *
     * @param key Key to get value for.
     * @param defValue Value to return if {@code key} is missing.
     * @return String value or {@code defValue}.
     */
    public String getString(final String key, final String defValue) {
        return prefs().getString(withPrefix(key), defValue);
    }

    /**
     * Set the value for the provided {@code key} or prefixed key.
     *
     * <p>Preferences are <b>NOT</b> applied asynchronously.</p>
     *
     * @param key Key to set value for.
     * @param value Value to set.
     */
    public void putBoolean(final String key, final boolean value) {
        prefs().edit().putBoolean(withPrefix(key), value).commit();
    }

    /**
     * Set the value for the provided {@code key} or prefixed key.
     *
     * <p>Preferences are <b>NOT</b> applied asynchronously.</p>
     *
     * @param key Key to set value for.
     * @param value Value to set.
     */
    public void putInt(final String key, final int value) {
        prefs().edit().putInt(withPrefix(key), value).commit();
    }

    /**
     * Set the value for the provided {@code key} or prefixed key.
     *
     * <p>Preferences are <b>NOT</b> applied asynchronously.</p>
     *
     * @param key Key to set value for.
     * @param value Value to set.
     */
    public void putLong(final String key, final long value) {
        prefs().edit().putLong(withPrefix(key), value).commit();
    }

    /**
     * Set the value for the provided {@code key} or prefixed key.
     *
     * <p>Preferences are <b>NOT</b> applied asynchronously.</p>
     *
     * @param key Key to set value for.
     * @param value Value to set.
     */
    public void putString(final String key, final String value) {
        prefs().edit().putString(withPrefix(key), value).commit();
    }

    /**
     * Remove the entry from preferences.
     *
     * <p>Preferences are <b>NOT</b> applied asynchronously.</p>
     *
     * @param key Key to delete.
     */
    public void remove(final String key) {
        prefs().edit().remove(withPrefix(key)).commit();
    }

    /**
     * Generate a key for use in the prefix mapping table.
     *
     * @param server MFR server base URL.
     * @param guid Company GUID.
     * @return Key that can be used in a Map.
     */
    private static String buildPrefixKey(final String server, final String guid) {
        // Example: server S with company G gives "server:S,company:G".
        return String.format(Locale.US, "server:%s,company:%s", server, guid);
    }

    /**
     * Generate a prefix for the provided index.
     *
     * @param index Index of the prefix.
     * @return Prefix, empty for index 0.
     */
    private static String generatePrefix(final int index) {
        if (index == 0) {
            return "";
        }
        // Example: index 2 gives "mfr.2.".
        return String.format(Locale.US, "mfr.%d.", index);
    }

    /**
     * Parse a string holding JSON to a map of strings.
     *
     * @param mapJson String with JSON (possibly empty).
     * @return Parsed map or empty map.
     */
    private Map<String, String> parsePrefixMap(final String mapJson) {
        final Map<String, String> prefixMap = new HashMap<>();

        // An empty string or invalid JSON yields an empty map (invalid JSON is also logged). The
        // next write then replaces the stored map.
        if (!TextUtils.isEmpty(mapJson)) {
            try {
                final JSONObject json = new JSONObject(mapJson);
                final Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    final String key = String.valueOf(iterator.next());
                    prefixMap.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                Logger.error("Error decoding preference prefixes", e);
            }
        }

        return prefixMap;
    }

    /**
     * Encode a generic map to a JSON string.
     *
     * @param prefixMap Map to encode.
     * @return JSON string with all entries from the provided map.
     */
    private String encodePrefixMap(final Map<String, String> prefixMap) {
        try {
            final JSONObject json = new JSONObject();
            for (final Map.Entry<String, String> entry : prefixMap.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString();
        } catch (JSONException e) {
            Logger.error("Error encoding preference prefixes", e);
            return null;
        }
    }

    /**
     * Prepend the current prefix to the key unless it already starts with it.
     *
     * @param key Key to modify.
     * @return Key with current prefix.
     */
    private String withPrefix(final String key) {
        // A key that already carries the prefix is left unchanged. With the empty prefix, every
        // key is returned as it is.
        if (key.startsWith(currentPrefix)) {
            return key;
        }
        return currentPrefix + key;
    }

}
