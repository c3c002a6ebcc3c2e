/*
 * Favorites-menu plugin shown as a list. setParams adds an "info_enabled" flag on top of the base
 * parameters, and createListFragment supplies a list fragment typed to this plugin.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

import se.evrivik.lib.menu.PluginListFragment;

/**
 * Internal plugin base used for lists of favorites.
 */
public class PluginListPlugin extends PluginMenuPlugin {

	private boolean mInfoEnabled;

	public PluginListPlugin() {}

	public PluginListPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);
		// Off by default on each call; {"info_enabled":1} turns it on, while 0 or a parse failure
		// leaves it off.
		mInfoEnabled = false;
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject json = new JSONObject(params);
				if (json.has("info_enabled")) {
					mInfoEnabled = json.getInt("info_enabled") != 0;
				}
			} catch (Exception e) {
				Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
			}
		}
	}

	@Override
	public PluginListFragment<? extends PluginListPlugin> createListFragment() {
		return new PluginListFragment<PluginListPlugin>();
	}

	public boolean isInfoEnabled() {
		return mInfoEnabled;
	}
}
