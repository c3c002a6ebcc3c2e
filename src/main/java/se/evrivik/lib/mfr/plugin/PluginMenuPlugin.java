/*
 * Base for favorites-menu plugins. setParams parses icon and settings flags and decides whether
 * the menu is enabled, and that decision gates the lazily created FavoriteStore. prepareSession
 * and onPluginSelected refresh the store's services preferences before deferring to the
 * superclass, but only when the menu is enabled and the plugin is configurable. setParams must run
 * before the store is requested.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.plugin.PluginInfo;

import se.evrivik.lib.menu.FavoriteStore;
import se.evrivik.lib.menu.PluginMenuFragment;
import se.evrivik.lib.menu.SavableFragment;

/**
 * Internal plugin base used for menus of favorites.
 */
public abstract class PluginMenuPlugin extends CategoryActionPlugin {

	/**
	 * Created on the first getMenuHelper call with the menu enabled, then reused.
	 */
	private FavoriteStore mMenuHelper;
	private boolean mMenuEnabled;
	private boolean mIconEnabled;
	private boolean mIconBgEnabled;

	public PluginMenuPlugin() {}

	public PluginMenuPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public void prepareSession() {
		if (mMenuEnabled && isConfigurable()) {
			// Refresh the menu helper:
			getMenuHelper().migrateServicesPrefs();
		}
		super.prepareSession();
	}

	@Override
	public boolean onPluginSelected(PluginInfo plugin) {
		if (mMenuEnabled && isConfigurable()) {
			// Refresh the menu helper:
			getMenuHelper().migrateServicesPrefs();
		}
		return super.onPluginSelected(plugin);
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);
		boolean settings = false;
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
				if (json.has("settings_enabled")) {
					settings = json.getInt("settings_enabled") != 0;
				}

			} catch (Exception e) {
				Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
			}
		}
		// Computed after the try, so it is set even when parsing fails; e.g. a non-configurable
		// plugin with {"settings_enabled":1} is enabled, but with 0 or no key it is not.
		mMenuEnabled = isConfigurable() || settings;
	}

	@Override
	public SavableFragment<? extends PluginInfo> createFragmentView() {
		return new PluginMenuFragment();
	}

	@Override
	public boolean isFixed() {
		return true;
	}

	@Override
	public boolean isSpecial() {
		return mMenuEnabled;
	}

	/**
	 * Returns null while the menu is disabled, including before setParams has run, so callers must
	 * check.
	 */
	public FavoriteStore getMenuHelper() {
		if (mMenuEnabled && (mMenuHelper == null)) {
			mMenuHelper = new FavoriteStore(this);
		}
		return mMenuHelper;
	}

	public boolean isIconEnabled() {
		return mIconEnabled;
	}

	public boolean isIconBgEnabled() {
		return mIconBgEnabled;
	}
}
