package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.LoginStartFragment;

import app.log.Logger;

import app.plugin.PluginInfo;

import app.support.JsonUtils;

import se.evrivik.lib.menu.BasePluginFragment;

/**
 * Internal plugin for the login start screen; it names the login plugin and an optional register
 * plugin.
 */
public class LoginStartScreenPlugin extends InternalPlugin {

    /**
     * Does the login screen start as a popup dialogue?
     */
    private boolean loginPopup;

    /**
     * The name of the login plugin.
     */
    private String loginPlugin;

    /**
     * An optional register plugin name.
     */
    private String registerPlugin;

    /**
     * Create a new instance.
     */
    public LoginStartScreenPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public LoginStartScreenPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Get the name of the login plugin.
     *
     * @return The login plugin name.
     */
    public String getLoginPlugin() {

        return loginPlugin;
    }

    /**
     * Get an optional register plugin name.
     *
     * @return The register plugin name; null if not set.
     */
    public String getRegisterPlugin() {

        return registerPlugin;
    }

    /**
     * Does the login screen start as a popup dialogue?
     *
     * @return The popup flag.
     */
    public boolean isLoginPopup() {

        return loginPopup;
    }

    @Override
    public BasePluginFragment<? extends PluginInfo> createListFragment() {

        return new LoginStartFragment();
    }

    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        loginPlugin = null;
        registerPlugin = null;
        // The popup flag defaults to true; only an explicit "login_popup" of zero turns it off.
        loginPopup = true;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                loginPlugin = JsonUtils.getStringOrNull( json, "login_plugin" );
                registerPlugin = JsonUtils.getStringOrNull( json, "register_plugin" );

                loginPopup = json.optInt( "login_popup", 1 ) != 0;

            } catch ( Exception e ) {

                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params,
                        e );
            }
        }

        // Runs after the try block, so empty or unparsable parameters also end up here and throw,
        // because login_plugin is required.
        if ( loginPlugin == null ) {

            throw new IllegalArgumentException( "Required parameter login_plugin not found!" );
        }
    }
}
