package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.categories.CategoriesFragment;

import app.log.Logger;

/**
 * Internal plugin for the category list; its parameters give the category name and an optional
 * launch URI.
 */
public class CategoriesPlugin extends InternalPlugin {

    /**
     * The category name.
     */
    private String categoryName;

    /**
     * The optional launch URI.
     */
    private String launchUri;

    /**
     * Create a new instance.
     */
    public CategoriesPlugin() {

    }

    /**
     * Both fields are reset before parsing, so empty or unparsable parameters leave them null
     * rather than stale.
     */
    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        this.categoryName = null;
        this.launchUri = null;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                this.categoryName = json.optString( "category_name", null );
                this.launchUri = json.optString( "launch_uri", null );

            } catch ( Exception e ) {

                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params,
                        e );
            }
        }
    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public CategoriesPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Get the category name.
     *
     * @return The category name.
     */
    public String getCategoryName() {

        return categoryName;
    }

    /**
     * Get the optional launch URI.
     *
     * @return The URI.
     */
    public String getLaunchUri() {

        return launchUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CategoriesFragment createListFragment() {

        return new CategoriesFragment();
    }
}
