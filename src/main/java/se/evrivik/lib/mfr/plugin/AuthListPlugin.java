package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthListFragment;

/**
 * Plugin list that shows its plugins on the auth list screen.
 */
public class AuthListPlugin extends PluginListPlugin {

    /**
     * Create a new instance.
     */
    public AuthListPlugin() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthListFragment createListFragment() {

        return new AuthListFragment();
    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public AuthListPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }
}
