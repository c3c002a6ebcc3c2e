/*
 * Sets up the debug screens and an optional log upload. createListFragment opens the debug info
 * screen. fragmentForType maps data types 2 through 8 to individual debug fragments and passes
 * other values to the superclass. setParams reads the parameter JSON's post object into an upload
 * URL and a key-sorted map of string parameters.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.debug.DebugInfoFragment;

import app.log.Logger;

import app.plugin.PluginInfo;

import app.support.JsonUtils;

import se.evrivik.lib.menu.BasePluginFragment;

public class DebugPlugin extends InternalPlugin {

    /**
     * Optional parameters for POSTed logs.
     */
    private TreeMap<String, String> postParams;

    /**
     * The URL for POSTing logs. Null if POSTing is not used.
     */
    private String postUrl;

    /**
     * Create a new instance.
     */
    public DebugPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public DebugPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DebugInfoFragment createListFragment() {

        return new DebugInfoFragment();
    }

    /**
     * Get the optional parameters for POSTed logs.
     *
     * @return The optional parameters.
     */
    public Map<String, String> getPostParams() {

        // Returns the stored map itself, not a copy, or null when no params object was parsed.
        return postParams;
    }

    /**
     * Get the URL for POSTing logs.
     *
     * @return The URL; no POST if undefined.
     */
    public String getPostUrl() {

        return postUrl;
    }

    @Override
    public BasePluginFragment<? extends PluginInfo> fragmentForType( final int dataType ) {

        BasePluginFragment<? extends PluginInfo> fragment = null;

        // Data types 2 to 8 select the debug screens.
        switch ( dataType ) {

            case 2:

                fragment = new app.debug.PreferencesFragment();

                break;

            case 3:

                fragment = new app.debug.LogFragment();

                break;

            case 4:

                fragment = new app.debug.CacheFileFragment();

                break;

            case 5:

                fragment = new app.debug.ServiceListFragment();

                break;

            case 6:

                fragment = new app.debug.CookieListFragment();

                break;

            case 7:

                fragment = new app.debug.EventListFragment();

                break;

            case 8:

                fragment = new app.debug.DebugAuthListFragment();

                break;

            default:

                // Any other value is resolved by the superclass.
                fragment = super.fragmentForType( dataType );
        }

        return fragment;
    }

    @Override
    public void setParams( final String params ) {

        super.setParams( params );

        // Both are reset first, so parameters without a usable post object leave the upload unset.
        postUrl = null;
        postParams = null;

        if ( !TextUtils.isEmpty( params ) ) {

            try {

                JSONObject json = new JSONObject( params );

                if ( json.has( "post" ) ) {

                    JSONObject post = json.getJSONObject( "post" );

                    // Stays null when post has no url, even if params are present.
                    postUrl = JsonUtils.getStringOrNull( post, "url" );

                    // Without a params object, postUrl can be set while postParams stays null.
                    if ( post.has( "params" ) ) {

                        if ( postParams == null ) {

                            postParams = new TreeMap<String, String>();

                        } else {

                            postParams.clear();
                        }

                        postParams = new TreeMap<String, String>();

                        JSONObject params2 = post.getJSONObject( "params" );

                        @SuppressWarnings( "unchecked" )
                        Iterator<String> i = params2.keys();

                        while ( i.hasNext() ) {

                            String key = i.next().toString();
                            // Values that are not strings are stored as their text, so a number 5
                            // becomes "5".
                            String value = params2.get( key ).toString();

                            postParams.put( key, value );
                        }
                    }
                }

            } catch ( Exception e ) {

                // The error is logged, not thrown, and fields set before it remain. If params is
                // not an object, postUrl is kept and postParams is left as the empty map created
                // just before.
                Logger.warn( "Plugin " + getPluginId() +
                        " could not parse send log parameters: " + getParams(), e );
            }
        }
    }
}
