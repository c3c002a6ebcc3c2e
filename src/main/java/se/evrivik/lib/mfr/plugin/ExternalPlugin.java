package se.evrivik.lib.mfr.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CsvCodec;

import app.log.Logger;

import app.plugin.PluginInfo;

import app.support.JsonUtils;

/**
 * Plugin that opens an external target, preferring a native app URL over the base URL.
 */
public class ExternalPlugin extends BaseUrlPlugin {

    /**
     * Plugin options.
     */
    private enum ExternalOption {
        /**
         * The Native URL option name.
         */
        NATIVE_URL
    }

    /**
     * Parse an array of URIs to a list of Intents.
     *
     * @param context The context; not used.
     * @param uris The URIs to parse; null entries are skipped.
     *
     * @return The list of intents.
     */
    private static List<Intent> parseIntents(
            @SuppressWarnings( "unused" ) final Context context, final Uri... uris ) {

        List<Intent> intents = new ArrayList<Intent>();

        for ( Uri uri : uris ) {

            if ( uri == null ) {

                continue;
            }

            String uriString = String.valueOf( uri );

            try {

                Intent intent = Intent.parseUri( uriString, 0 );

                intents.add( intent );

            } catch ( URISyntaxException e ) {

                Logger.debug( "Could not parse intent URI '" + uriString + "'", e );
            }
        }

        return intents;
    }

    /**
     * The optional native app URL.
     */
    private Uri nativeUrl;

    /**
     * Create a new instance.
     */
    public ExternalPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public ExternalPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * The native URL comes first, so its intent is ahead of the base URL intent in the list; a
     * null URL adds no intent.
     */
    @Override
    public List<Intent> createShortcuts( final Context context ) {

        return parseIntents( context, getNativeUrl(), getUrl() );
    }

    /**
     * Get the optional native app URL.
     *
     * @return The URL; null if not set.
     */
    public Uri getNativeUrl() {

        return nativeUrl;
    }

    /**
     * Set the optional native app URL.
     *
     * @param nativeUrl The URL; null if not set.
     */
    public void setNativeUrl( final Uri nativeUrl ) {

        this.nativeUrl = nativeUrl;
    }

    @Override
    public boolean updateFrom( final PluginInfo newData ) {

        boolean updated = super.updateFrom( newData );

        if ( newData instanceof ExternalPlugin ) {

            ExternalPlugin e = (ExternalPlugin) newData;

            if ( !CsvCodec.areEqual( getNativeUrl(), e.getNativeUrl() ) ) {

                setNativeUrl( e.getNativeUrl() );

                updated = true;
            }
        }
        return updated;
    }

    /**
     * Claims only the native_url option; every other option is passed on to BaseUrlPlugin, which
     * parses the url option.
     */
    @Override
    protected void parseValues( final JSONArray optionsJson ) throws JSONException {

        JSONArray pluginSpecific = new JSONArray();

        Uri nativeUrl = null;

        for ( int i = 0; i < optionsJson.length(); i++ ) {

            JSONObject option = optionsJson.getJSONObject( i );

            String optionName = JsonUtils.getStringOrNull( option.getJSONObject( "Pluginoption" ),
                    "name" );

            try {

                ExternalOption urlOption = ExternalOption.valueOf(
                        optionName.toUpperCase( Locale.US ) );

                switch ( urlOption ) {

                    case NATIVE_URL:

                        nativeUrl = readUri( option, "value" );

                        break;
                }

            } catch ( IllegalArgumentException | NullPointerException e ) {

                // Unknown names are forwarded rather than logged. A null name throws
                // NullPointerException, which is not caught here.
                pluginSpecific.put( option );
            }
        }

        setNativeUrl( nativeUrl );
        
        super.parseValues( pluginSpecific );
    }
}
