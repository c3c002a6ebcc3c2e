package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.categories.CategoryContentsFragment;

import app.log.Logger;

/**
 * Category plugin for category contents, with a call confirmation flag and an optional map launch
 * URI.
 */
public class CategoryContentsPlugin extends CategoryActionPlugin {

    /**
     * Whether a call must be confirmed; true unless the parameters say otherwise.
     */
    private boolean confirmCall;

    /**
     * The optional map launch URI.
     */
    private String mapLaunchUri;

    /**
     * Create a new instance.
     */
    public CategoryContentsPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public CategoryContentsPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Must a call be confirmed?
     *
     * @return The confirm flag.
     */
    public boolean isConfirmCall() {

        return confirmCall;
    }

    /**
     * Create a new instance of the category contents fragment.
     *
     * @return A new fragment instance.
     */
    @Override
    public CategoryContentsFragment createListFragment() {

        return new CategoryContentsFragment();
    }

    /**
     * Get the optional map launch URI.
     * 
     * @return The map URI; null if not set.
     */
    public String getMapLaunchUri() {

        return mapLaunchUri;
    }

    /**
     * The superclass parses the category fields first; this method then resets its own fields to
     * their defaults before reading the parameters.
     */
    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        confirmCall = true;
        mapLaunchUri = null;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                mapLaunchUri = json.optString( "map_launch_uri", null );
                
                // Any nonzero "confirm_call" turns confirmation on and zero turns it off; a value
                // that is not an int throws and is logged, leaving the flag true but the map URI
                // already set.
                if ( json.has( "confirm_call" ) ) {

                    confirmCall = json.getInt( "confirm_call" ) != 0;
                }

            } catch ( Exception e ) {

                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params,
                        e );
            }
        }
    }
}
