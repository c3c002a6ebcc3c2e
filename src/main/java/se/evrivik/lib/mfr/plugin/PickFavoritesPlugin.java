/*
 * Configures the favorites picker plugin. setParams reads two icon flags from the JSON parameters,
 * the getters expose them, and createListFragment supplies the picker fragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

import se.evrivik.lib.menu.PickFavoritesFragment;

/**
 * Internal plugin for picking favorites.
 */
public class PickFavoritesPlugin extends CategoryActionPlugin {

	private boolean mIconEnabled;
	private boolean mIconBgEnabled;

	public PickFavoritesPlugin() {}

	public PickFavoritesPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);
		// Both flags reset to true on each call; a key is read as an integer, where 0 turns a flag
		// off and any other number, e.g. 2, leaves it on.
		mIconEnabled = true;
		mIconBgEnabled = true;
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject json = new JSONObject(params);
				if (json.has("icon_enabled")) {
					mIconEnabled = json.getInt("icon_enabled") != 0;
				}
				if (json.has("icon_bg_enabled")) {
					mIconBgEnabled = json.getInt("icon_bg_enabled") != 0;
				}
			} catch (Exception e) {
				// A non-integer value stops parsing; a flag already read keeps its parsed value.
				Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
			}
		}
	}

	@Override
	public PickFavoritesFragment createListFragment() {
		return new PickFavoritesFragment();
	}

	public boolean isIconEnabled() {
		return mIconEnabled;
	}

	public boolean isIconBgEnabled() {
		return mIconBgEnabled;
	}
}
