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
 * Plugin handled inside the app, configured by an internal app ID and a parameter string;
 * subclasses override setParams to parse that string.
 */
public class InternalPlugin extends PluginInfo {

    enum InternalOption {

        /**
         * The name of the internal app ID option.
         */
        INTERNAL_APP_ID,

        /**
         * The name of the parameters option.
         */
        PARAMS,
    }

    /**
     * The internal app ID.
     */
    private String internalAppId;

    /**
     * The parameters to the plugin.
     */
    private String params;

    /**
     * Create a new instance.
     */
    public InternalPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public InternalPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Get the internal app ID.
     *
     * @return The app ID; null if not set.
     */
    public String getInternalAppId() {

        return internalAppId;
    }

    /**
     * Get the parameters to the plugin.
     *
     * @return The parameters.
     */
    public String getParams() {

        return params;
    }

    /**
     * Set the internal app ID.
     *
     * @param internalAppId The app ID; null if not set.
     */
    public void setInternalAppId( final String internalAppId ) {

        this.internalAppId = internalAppId;
    }

    /**
     * Set the parameters to the plugin.
     *
     * @param params The parameters.
     */
    public void setParams( final String params ) {

        this.params = params;
    }

    /**
     * Only the parameters are compared and copied; a changed internal app ID is not picked up.
     * setParams is virtual, so subclasses also re-parse here.
     */
    @Override
    public boolean updateFrom( final PluginInfo newData ) {

        boolean updated = super.updateFrom( newData );

        if ( newData instanceof InternalPlugin ) {

            InternalPlugin i = (InternalPlugin) newData;

            if ( !CsvCodec.areEqual( getParams(), i.getParams() ) ) {

                setParams( i.getParams() );

                updated = true;
            }
        }
        return updated;
    }

    /**
     * Names match without regard to case; unknown names are logged and skipped, and absent options
     * leave their fields null.
     */
    @Override
    protected void parseValues( final JSONArray optionsJson ) throws JSONException {

        String internalAppId = null;
        String params = null;

        for ( int i = 0; i < optionsJson.length(); i++ ) {

            JSONObject option = optionsJson.getJSONObject( i );

            String optionName = JsonUtils.getStringOrNull( option.getJSONObject( "Pluginoption" ),
                    "name" );

            try {

                InternalOption appOption = InternalOption.valueOf(
                        optionName.toUpperCase( Locale.US ) );

                switch ( appOption ) {

                    case INTERNAL_APP_ID:

                        internalAppId = JsonUtils.getStringOrNull( option, "value" );

                        break;

                    case PARAMS:

                        params = JsonUtils.getStringOrNull( option, "value" );

                        break;
                }

            } catch ( IllegalArgumentException | NullPointerException e ) {

                Logger.error( "Unknown internal plugin option name: " + optionName, e );
            }
        }

        setInternalAppId( internalAppId );
        // Called last, and it runs the subclass parsing, which can throw; LoginStartScreenPlugin
        // throws when login_plugin is missing.
        setParams( params );
    }
}
