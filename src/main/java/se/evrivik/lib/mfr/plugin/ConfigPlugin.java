/*
 * Turns a configuration plugin into a saved server setting rather than a screen. setParams reads
 * server_url and company_name from the parameter JSON into fields. fragmentForState merges those
 * fields with the state bundle and the application's current values, saves the result and returns
 * no fragment.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

import app.support.JsonUtils;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.MfrApplication;

public class ConfigPlugin extends InternalPlugin {

    /**
     * The company name.
     */
    private String companyName;

    /**
     * The base URL of the server.
     */
    private String serverUrl;

    /**
     * Create a new instance.
     */
    public ConfigPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public ConfigPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    @Override
    public BasePluginFragment<?> fragmentForState( final Bundle state ) {

        String serverBaseUrl = null;
        String name = null;

        // Values in the state bundle take priority; the parsed parameters only fill keys the
        // bundle lacks.
        if ( state != null ) {

            serverBaseUrl = state.getString( "server_url" );
            name = state.getString( "company_name" );
        }

        if ( serverBaseUrl == null ) {

            serverBaseUrl = serverUrl;
        }

        if ( name == null ) {

            name = companyName;
        }

        // Nothing is saved unless at least one value is known. The missing one then keeps the
        // application's current value; for example, parameters with only server_url keep the
        // stored company name.
        if ( serverBaseUrl != null || name != null ) {

            MfrApplication mfrApp = MfrApplication.getInstance();

            if ( serverBaseUrl == null ) {

                serverBaseUrl = mfrApp.getServerBaseUrl();
            }

            if ( name == null ) {

                name = mfrApp.getCompanyName();
            }

            mfrApp.saveServerConfig( serverBaseUrl, name );
        }

        // The resolved values are written back, so a later call with the same bundle sees what was
        // saved.
        if ( state != null ) {

            state.putString( "server_url", serverBaseUrl );
            state.putString( "company_name", name );
        }

        // The result is always null, so the caller gets no screen from this plugin.
        return null;
    }

    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        // Both fields are cleared first, so empty or unparsable parameters leave nothing to save.
        this.serverUrl = null;
        this.companyName = null;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                serverUrl = JsonUtils.getStringOrNull( json, "server_url" );
                companyName = JsonUtils.getStringOrNull( json, "company_name" );

            } catch ( Exception e ) {

                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params,
                        e );
            }
        }
    }
}
