package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CsvCodec;

import app.log.Logger;

import app.plugin.PluginInfo;

import app.support.JsonUtils;

/**
 * Plugin that holds one base URL, read from the "url" option.
 */
public class BaseUrlPlugin extends PluginInfo {

    /**
     * Plugin options.
     */
    private enum BaseUrlOption {
        /**
         * The Base URL option name.
         */
        URL
    }

    /**
     * The base URL.
     */
    private Uri url;

    /**
     * Create a new instance.
     */
    public BaseUrlPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public BaseUrlPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Get the base URL.
     *
     * @return The URL.
     */
    public Uri getUrl() {

        return url;
    }

    /**
     * Set the base URL.
     *
     * @param url The URL.
     */
    public void setUrl( final Uri url ) {

        this.url = url;
    }

    /**
     * Copies the URL from new data of the same type and reports whether it changed.
     */
    @Override
    public boolean updateFrom( final PluginInfo newData ) {

        boolean updated = super.updateFrom( newData );

        if ( newData instanceof BaseUrlPlugin ) {

            BaseUrlPlugin b = (BaseUrlPlugin) newData;

            if ( !CsvCodec.areEqual( getUrl(), b.getUrl() ) ) {

                setUrl( b.getUrl() );

                updated = true;
            }
        }
        return updated;
    }

    /**
     * Option names match without regard to case; an unknown name is logged and skipped, and the
     * URL becomes null when no "url" option is present.
     */
    @Override
    protected void parseValues( final JSONArray optionsJson ) throws JSONException {

        Uri url = null;

        for ( int i = 0; i < optionsJson.length(); i++ ) {

            JSONObject option = optionsJson.getJSONObject( i );

            String optionName = JsonUtils.getStringOrNull( option.getJSONObject( "Pluginoption" ),
                    "name" );

            try {

                BaseUrlOption urlOption = BaseUrlOption.valueOf( optionName.toUpperCase( Locale.US ) );

                switch ( urlOption ) {

                    case URL:

                        url = readUri( option, "value" );

                        break;
                }

            } catch ( IllegalArgumentException | NullPointerException e ) {

                Logger.error( "Unknown base url plugin option name: " + optionName, e );
            }
        }

        // Set after the loop, so a JSONException partway through leaves the earlier URL in place.
        setUrl( url );
    }
}
