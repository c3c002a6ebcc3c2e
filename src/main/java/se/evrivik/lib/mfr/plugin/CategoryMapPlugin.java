package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.categories.CategoryMapFragment;

import app.log.Logger;

public class CategoryMapPlugin extends CategoryActionPlugin {

    /**
     * The optional launch URI.
     */
    private String launchUri;

    /**
     * An optional name of the location which will be selected.
     */
    private String selectedLocationName;

    /**
     * Create a new instance.
     */
    public CategoryMapPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public CategoryMapPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Get the optional launch URI.
     *
     * @return The URI.
     */
    public String getLaunchUri() {

        return launchUri;
    }

    @Override
    public CategoryMapFragment createListFragment() {

        return new CategoryMapFragment();
    }

    /**
     * Get an optional name of the location which will be selected.
     *
     * @return The selected location name.
     */
    public String getSelectedLocationName() {

        return selectedLocationName;
    }

    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        this.selectedLocationName = null;
        this.launchUri = null;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                selectedLocationName = json.optString( "selected_location_name", null );
                launchUri = json.optString( "launch_uri", null );

            } catch ( Exception e ) {

                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params,
                        e );
            }
        }
    }
}
