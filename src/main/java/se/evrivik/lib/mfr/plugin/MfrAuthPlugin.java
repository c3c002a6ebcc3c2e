/*
 * Configures the internal authenticator plugin. setParams parses an optional list of
 * external-identifier separators, and fragmentForState returns a pop-up fragment when the state
 * bundle sets the popup flag. The remaining overrides supply the default and alternate screens and
 * their title strings.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import auth.AlternateAuthFragment;
import auth.DefaultAuthFragment;
import auth.PopupAuthFragment;
import app.log.Logger;
import app.plugin.PluginInfo;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.StringIds;

/**
 * Custom plugin for the mfr.
 * 
 * The internal authenticator.
 */
public class MfrAuthPlugin extends AuthPlugin {

	/**
	 * Null when the parameters lack an "external_id_separators" array or fail to parse; an empty
	 * array yields an empty, non-null list.
	 */
	private ArrayList<String> mExternalIdSeparators;

	public MfrAuthPlugin() {}

	public MfrAuthPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);
		mExternalIdSeparators = null;
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject json = new JSONObject(params);
				if (json.has("external_id_separators")) {
					JSONArray array = json.getJSONArray("external_id_separators");
					ArrayList<String> nuc = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						nuc.add(array.getString(i));
					}
					// Assigned only after every element is read, so a failure partway through
					// leaves the field null rather than holding a partial list.
					mExternalIdSeparators = nuc;
				}
			} catch (Exception e) {
				Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
			}
		}
	}

	/**
	 * A null bundle, or a missing or false popup flag, falls through to the inherited choice.
	 */
	@Override
	public BasePluginFragment<? extends PluginInfo> fragmentForState(Bundle params) {
		// We have a request to show the pop-up authenticator instead of the default one:
		if ((params != null) && params.getBoolean("se.evrivik.lib.mfr.auth.Popup", false)) {
			return new PopupAuthFragment();
		}
		return super.fragmentForState(params);
	}

	/**
	 * Get the separators for external identifiers, if any.
	 */
	public ArrayList<String> getExternalIdSeparators() {
		return mExternalIdSeparators;
	}

	@Override
	public DefaultAuthFragment createDefaultScreen() {
		return new DefaultAuthFragment();
	}

	@Override
	public AlternateAuthFragment createAlternateScreen() {
		return new AlternateAuthFragment();
	}

	@Override
	protected int getDefaultTitleResId() {
		return StringIds.auth_default_title;
	}

	@Override
	protected int getTitleResId() {
		return StringIds.auth_title;
	}
}
