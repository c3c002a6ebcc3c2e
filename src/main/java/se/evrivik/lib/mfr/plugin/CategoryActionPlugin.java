package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

/**
 * Base for plugins tied to one category; parses "category_name" and "category_label" from the JSON
 * parameters.
 */
public abstract class CategoryActionPlugin extends InternalPlugin {

    /**
     * The optional label.
     */
    private String categoryLabel;

    /**
     * The category name.
     */
    private String categoryName;

    /**
     * Create a new instance.
     */
    public CategoryActionPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public CategoryActionPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Get the optional label.
     *
     * @return The label; null if not set.
     */
    public String getCategoryLabel() {

        return categoryLabel;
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
     * Resets both fields first; a missing key or a parse failure leaves them null, and the call
     * never throws.
     */
    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        categoryName = null;
        categoryLabel = null;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                categoryName = json.optString( "category_name", null );
                categoryLabel = json.optString( "category_label", null );

            } catch ( Exception e ) {

                Logger.warn( "Plugin " + getPluginId() + " could not parse parameters: " + params,
                        e );
            }
        }
    }
}
