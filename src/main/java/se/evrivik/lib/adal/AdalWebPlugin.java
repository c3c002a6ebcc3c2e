/*
 * Plugin whose only setting is a URI read from the "uri" key of its JSON params, and whose list
 * screen is an AdalWebFragment.
 */
package se.evrivik.lib.adal;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import adal.auth.AdalWebFragment;

import app.log.Logger;
import app.plugin.PluginInfo;

import se.evrivik.lib.mfr.plugin.InternalPlugin;

public class AdalWebPlugin extends InternalPlugin {
    private Uri uri;

    public AdalWebPlugin(JSONObject json, Uri baseUri) throws JSONException {
        super(json, baseUri);
    }

    public AdalWebPlugin() {
    }
    @Override
    public AdalWebFragment createListFragment() {
        return new AdalWebFragment();
    }

    public Uri getUri()
    {
        return uri;
    }

    @Override
    public void setParams(String params) {
        super.setParams(params);
        // Cleared before parsing so an earlier value never survives; parse errors are only logged,
        // and empty or failed params leave it null, which the final check turns into
        // IllegalArgumentException.
        uri = null;
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject json = new JSONObject(params);
                uri = PluginInfo.readUri(json, "uri");
            } catch (Exception e) {
                Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
            }
        }
        if (uri == null) throw new IllegalArgumentException("Required parameter 'uri' not found!");
    }
}
