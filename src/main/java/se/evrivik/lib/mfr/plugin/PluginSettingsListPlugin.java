package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.PluginSettingsListFragment;

/**
 * Internal plugin base used for lists of favorites shown in a settings list.
 */
public class PluginSettingsListPlugin extends PluginListPlugin {

	public PluginSettingsListPlugin() {}

	public PluginSettingsListPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public PluginSettingsListFragment<? extends PluginSettingsListPlugin> createListFragment() {
		// Reuses the list parameters of PluginListPlugin with a settings-style fragment.
		return new PluginSettingsListFragment<PluginSettingsListPlugin>();
	}

}
