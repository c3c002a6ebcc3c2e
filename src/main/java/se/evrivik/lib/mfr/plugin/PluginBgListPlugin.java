package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

import se.evrivik.lib.menu.PluginBgListFragment;

/**
 * Internal plugin base used for lists of favorites intended for display with
 * images of a configurable aspect ratio, 2:1 by default.
 */
public class PluginBgListPlugin extends PluginListPlugin {

	/** Aspect ratio of width/height. */
	private double mAspect;

	public PluginBgListPlugin() {}

	public PluginBgListPlugin(JSONObject json, Uri uri) throws JSONException {
		super(json, uri);
	}

	@Override
	public void setParams(String params) {
		super.setParams(params);
		// Reset to the 2:1 default before parsing, so missing or bad params yield width twice the
		// height.
		mAspect = 2.0;
		if (!TextUtils.isEmpty(params)) {
			try {
				JSONObject json = new JSONObject(params);
				if (json.has("aspect")) {
					// No range check: a zero or negative aspect is stored as given.
					mAspect = json.getDouble("aspect");
				}
			} catch (Exception e) {
				Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
			}
		}
	}

	@Override
	public PluginBgListFragment<? extends PluginBgListPlugin> createListFragment() {
		return new PluginBgListFragment<PluginBgListPlugin>();
	}

	public double getAspect() {
		return mAspect;
	}
}
