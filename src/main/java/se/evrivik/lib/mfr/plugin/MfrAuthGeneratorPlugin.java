/*
 * Configures the authentication-generator plugin. setParams reads an optional default text from
 * the JSON parameter string, getDefaultText exposes it, and createListFragment supplies the
 * fragment that shows it.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthGeneratorFragment;
import app.log.Logger;

/**
 * Internal plugin for the authentication generator.
 */
public class MfrAuthGeneratorPlugin extends InternalPlugin {

	/**
	 * Null unless the latest setParams call found a "default_text" key; it is reset on every call
	 * so an earlier value never lingers.
	 */
	private String mDefaultText;

	public MfrAuthGeneratorPlugin() {}

	public MfrAuthGeneratorPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);
		mDefaultText = null;
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject json = new JSONObject(params);
				if (json.has("default_text")) {
					mDefaultText = json.optString("default_text");
				}
			} catch (Exception e) {
				// Malformed JSON is only logged, leaving the default text null.
				Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
			}
		}
	}

	@Override
	public AuthGeneratorFragment createListFragment() {
		return new AuthGeneratorFragment();
	}

	public String getDefaultText() {
		return mDefaultText;
	}
}
