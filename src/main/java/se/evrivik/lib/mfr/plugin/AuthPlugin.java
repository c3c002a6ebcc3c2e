package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.PluginReference;

import util.CsvCodec;

import app.log.Logger;

import app.plugin.PluginInfo;

import app.support.JsonUtils;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.MfrApplication;

/**
 * Plugin with an authentication flow; which screen it shows depends on whether the network client
 * is authenticated for this plugin's ID.
 */
public class AuthPlugin extends PluginInfo {

    /**
     * The application ID.
     */
    private String appId;

    /**
     * The auth HTTP method.
     */
    private String authMethod;

    /**
     * The auth parameters.
     */
    private String params;

    /**
     * The URL for an auth action page.
     */
    private String url;

    /**
     * Create a new instance.
     */
    public AuthPlugin() {

    }

    /**
     * Create a new instance.
     *
     * @param json This plugin as a JSON object.
     * @param icon The optional icon.
     */
    public AuthPlugin( final JSONObject json, final Uri icon ) throws JSONException {

        super( json, icon );
    }

    /**
     * Get the application ID.
     *
     * @return The application ID.
     */
    public String getAppId() {

        return appId;
    }

    /**
     * Get the auth HTTP method.
     *
     * @return The auth HTTP method.
     */
    public String getAuthMethod() {

        return authMethod;
    }

    /**
     * Get the auth parameters.
     *
     * @return The parameters.
     */
    public String getParams() {

        return params;
    }

    /**
     * Get the URL for an auth action page.
     *
     * @return The URL.
     */
    public String getUrl() {

        return url;
    }

    /**
     * Copies the app ID, parameters and URL from newly received data and reports whether anything
     * changed; the auth method is not compared or copied here.
     */
    @Override
    public boolean updateFrom( final PluginInfo newData ) {

        boolean updated = super.updateFrom( newData );

        if ( newData instanceof AuthPlugin ) {

            AuthPlugin a = (AuthPlugin) newData;

            if ( !CsvCodec.areEqual( getAppId(), a.getAppId() ) ) {

                setAppId( a.getAppId() );

                updated = true;
            }

            if ( !CsvCodec.areEqual( getParams(), a.getParams() ) ) {

                setParams( a.getParams() );

                updated = true;
            }

            if ( !CsvCodec.areEqual( getUrl(), a.getUrl() ) ) {

                setUrl( a.getUrl() );

                updated = true;
            }
        }

        return updated;
    }

    @Override
    public BasePluginFragment<? extends PluginInfo> createListFragment() {

        MfrApplication mfrApp = MfrApplication.getInstance();

        // Authenticated users get the alternate screen, others the default one; both are null
        // unless a subclass overrides them.
        if ( mfrApp.getNetworkClient().isSatisfied( new PluginReference( getPluginId() ) ) ) {

            return createAlternateScreen();
        }

        return createDefaultScreen();
    }

    /**
     * Data types 2 to 5 pick the default, alternate, register and login screens; any other type
     * goes to the superclass.
     */
    @Override
    public BasePluginFragment<? extends PluginInfo> fragmentForType( final int dataType ) {

        switch ( dataType ) {

            case 2:

                return createDefaultScreen();

            case 3:

                return createAlternateScreen();

            case 4:

                return createRegisterScreen();

            case 5:

                return createLoginScreen();
        }

        return super.fragmentForType( dataType );
    }

    /**
     * Each option entry carries its name under "Pluginoption" and its value under "value"; all
     * four fields are reset, so an option missing from the array becomes null.
     */
    @Override
    protected void parseValues( final JSONArray optionsJson ) throws JSONException {

        String appId = null;
        String authMethod = null;
        String params = null;
        String url = null;

        for ( int i = 0; i < optionsJson.length(); i++ ) {

            JSONObject option = optionsJson.getJSONObject( i );

            String optionName = JsonUtils.getStringOrNull( option.getJSONObject( "Pluginoption" ),
                    "name" );

            try {

                // Names match the enum without regard to case, for example "app_id" gives APP_ID.
                // An unknown name throws IllegalArgumentException, which is logged and skipped; a
                // missing name throws NullPointerException, which is not caught here.
                AuthOption authOption = AuthOption.valueOf( optionName.toUpperCase( Locale.US ) );

                switch ( authOption ) {

                    case APP_ID:

                        appId = JsonUtils.getStringOrNull( option, "value" );

                        break;

                    case AUTH_METHOD:

                        authMethod = JsonUtils.getStringOrNull( option, "value" );

                        break;

                    case PARAMS:

                        params = JsonUtils.getStringOrNull( option, "value" );

                        break;

                    case URL:

                        url = JsonUtils.getStringOrNull( option, "value" );

                        break;
                }

            } catch ( IllegalArgumentException | NullPointerException e ) {

                Logger.error( "Unknown auth plugin option name: " + optionName, e );
            }
        }

        // Fields are set only after the whole array is read, so a JSONException partway through
        // leaves the earlier values in place.
        setAppId( appId );
        setAuthMethod( authMethod );
        setParams( params );
        setUrl( url );
    }

    /**
     * Get the default screen for this plugin.
     *
     * @return The fragment; null if a default screen is not supported.
     */
    protected BasePluginFragment<? extends PluginInfo> createDefaultScreen() {

        return null;
    }

    /**
     * Get the resource id for the default title.
     *
     * @return The resource id; zero to keep the plugin's own label.
     */
    protected int getDefaultTitleResId() {

        return 0;
    }

    /**
     * Get the alternate screen for this plugin.
     *
     * @return The fragment; null if an alternate screen is not supported.
     */
    protected BasePluginFragment<? extends PluginInfo> createAlternateScreen() {

        return null;
    }

    /**
     * Get the resource id for the alternate title.
     *
     * @return The resource id; zero to keep the plugin's own label.
     */
    protected int getTitleResId() {

        return 0;
    }

    /**
     * Get the main login screen for this plugin.
     *
     * @return The fragment; null if a login screen is not supported.
     */
    protected BasePluginFragment<? extends PluginInfo> createLoginScreen() {

        return null;
    }

    /**
     * Get the registration screen for this plugin.
     *
     * @return The fragment; null if a register screen is not supported.
     */
    protected BasePluginFragment<? extends PluginInfo> createRegisterScreen() {

        return null;
    }

    /**
     * Does this plugin have its own authentication procedure?
     *
     * @return True if this plugin has its own authentication procedure; false otherwise.
     */
    public boolean hasCustomAuth() {

        return false;
    }

    /**
     * Swaps the label for a string resource chosen by auth state, passing the plugin's own label
     * as the format argument; a resource id of zero keeps the plain label.
     */
    @Override
    public String getDisplayLabel() {

        MfrApplication mfrApp = MfrApplication.getInstance();

        int resId;

        if ( mfrApp.getNetworkClient().isSatisfied( new PluginReference( getPluginId() ) ) ) {

            resId = getTitleResId();

        } else {

            resId = getDefaultTitleResId();
        }

        if ( resId > 0 ) {

            return mfrApp.getString( resId, super.getDisplayLabel() );
        }

        return super.getDisplayLabel();
    }

    /**
     * Set the application ID.
     *
     * @param appId The application ID.
     */
    public void setAppId( final String appId ) {

        this.appId = appId;
    }

    /**
     * Set the auth HTTP method.
     *
     * @param authMethod The auth HTTP method.
     */
    public void setAuthMethod( final String authMethod ) {

        this.authMethod = authMethod;
    }

    /**
     * Set the auth parameters.
     *
     * @param params The parameters.
     */
    public void setParams( final String params ) {

        this.params = params;
    }

    /**
     * Set the URL for an auth action page.
     *
     * @param url The URL.
     */
    public void setUrl( final String url ) {

        this.url = url;
    }

    /**
     * The plugin options.
     */
    enum AuthOption {
        /**
         * The name of the application ID option.
         */
        APP_ID,

        /**
         * The name of the HTTP method option.
         */
        AUTH_METHOD,

        /**
         * The name of the parameters option.
         */
        PARAMS,

        /**
         * The name of the URL option.
         */
        URL
    }
}
