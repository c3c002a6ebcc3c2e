/*
 * Keeps per-plugin auth state in the application's prefixed preferences, under one key per plugin
 * for each of auth data, credentials, the save-credentials flag and the clear-credentials flag.
 * Credentials also live in a static in-memory map that loadCredentials checks before preferences.
 * Credentials saved with store false therefore stay available for the rest of the process without
 * being written out. Every method takes a Context only to reach MfrApplication's preferences
 * through the application context.
 */
package app.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;

import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PrefixedPreferences;

public class CredentialStore
{
    /**
     * Plugin id to exported credential string, shared by all callers and kept for the life of the
     * process.
     */
    private static final HashMap<String, String> cache = new HashMap<>();


    public static void forgetCredentials( Context context, String pluginId, boolean clearStored )
    {
        // The in-memory copy is always dropped, but the stored copy is removed only when
        // clearStored is true; with false, loadCredentials will still find the stored copy.
        cache.remove( pluginId );
        if( clearStored )
            getPrefs( context ).remove( credentialsKey( pluginId ) );
    }

    public static Iterable<String> listAuthKeys( Context context )
    {
        HashSet<String> ids = new HashSet<>();
        // The substring offset 41 below is the length of the auth data prefix, so a key ending in
        // AuthData.myplugin yields myplugin; the set collapses any duplicates.
        PrefixedPreferences prefs = getPrefs( context );

        // Strip the auth data key prefix to get the plugin ids
        for( String key : prefs.getPrefixedValues( "se.evrivik.lib.mfr.auth.PrefKey.AuthData." ).keySet() )
            ids.add( key.substring( 41 ) );
        return ids;
    }

    /**
     * @return Null if no such data is found.
     */
    public static AuthData loadAuthData( Context context, String pluginId )
    {
        final PrefixedPreferences prefs = getPrefs( context );

        // Auth data is kept as JSON written by storeAuthData; readJson rebuilds the object under
        // the given plugin id.
        String data = prefs.getString( authDataKey( pluginId ), null );
        if( data == null )
            return null;

        AuthData authData = new AuthData( pluginId );
        authData.readJson( data );
        return authData;
    }

    public static void loadCredentials( Context context, String pluginId, CredentialSource credSource )
    {
        // The cache wins over preferences, so credentials saved without storing are still found
        // during this launch; when neither has data, the source is left untouched.
        String data = cache.get( pluginId );
        if( data == null )
            data = getPrefs( context ).getString( credentialsKey( pluginId ), null );

        if( data == null )
            return;

        credSource.importData( data );
    }

    public static void saveCredentials( Context context, String pluginId, CredentialSource credSource, boolean store )
    {
        // Exports with encryption requested and always caches the result; store decides whether
        // preferences get a copy or lose any older one.
        String data = credSource.exportData( true );
        cache.put( pluginId, data );
        String key = credentialsKey( pluginId );
        if( store )
            getPrefs( context ).putString( key, data );
        else
            getPrefs( context ).remove( key );
    }

    public static void clearAuthData( Context context, String pluginId )
    {
        getPrefs( context ).remove( authDataKey( pluginId ) );
    }

    private static String authDataKey( String pluginId )
    {
        return "se.evrivik.lib.mfr.auth.PrefKey.AuthData." + pluginId;
    }

    @SuppressWarnings( "SameReturnValue" )
    public static boolean isEnabled( Context context, String pluginId )
    {
        return false;
    }

    private static String clearCredentialsKey( String pluginId )
    {
        return "se.evrivik.lib.mfr.auth.PrefKey.ClearCredentials." + pluginId;
    }

    private static String credentialsKey( String pluginId )
    {
        return "se.evrivik.lib.mfr.auth.PrefKey.Credentials." + pluginId;
    }

    private static PrefixedPreferences getPrefs( Context context )
    {
        // The cast requires the application object to be an MfrApplication.
        MfrApplication app = (MfrApplication)context.getApplicationContext();
        return app.getPreferences();
    }

    /**
     * @return True if the given username/password should be saved in internal storage. If false they should
     *         only be kept in memory during the current launch.
     */
    public static boolean shouldSaveCredentials( Context context, String pluginId )
    {
        // Defaults to true, so a plugin with no saved choice has its credentials remembered.
        return getPrefs( context ).getBoolean( saveCredentialsKey( pluginId ), true );
    }

    private static String saveCredentialsKey( String pluginId )
    {
        return "se.evrivik.lib.mfr.auth.PrefKey.SaveCredentials." + pluginId;
    }

    public static void storeAuthData( Context context, String pluginId, AuthData authData )
    {
        getPrefs( context ).putString( authDataKey( pluginId ), authData.toReportJson() );
    }

    public static void setClearCredentials( Context context, String pluginId, boolean clearCredentials )
    {
        getPrefs( context ).putBoolean( clearCredentialsKey( pluginId ), clearCredentials );
    }

    public static void setSaveCredentials( Context context, String pluginId, boolean saveCredentials )
    {
        getPrefs( context ).putBoolean( saveCredentialsKey( pluginId ), saveCredentials );
    }
}
