/*
 * Favorites-menu plugin whose only change from its base is that createListFragment returns a grid
 * fragment typed to this plugin.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.PluginGridFragment;

/**
 * Internal plugin base used for grids of favorites.
 */
public class PluginGridPlugin extends PluginMenuPlugin {

	public PluginGridPlugin() {}

	public PluginGridPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public PluginGridFragment<? extends PluginGridPlugin> createListFragment() {
		return new PluginGridFragment<PluginGridPlugin>();
	}

}
