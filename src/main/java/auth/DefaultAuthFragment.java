package auth;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.auth.AuthCodeGenerator;
import app.auth.AuthData;
import app.auth.AuthResult;
import app.auth.CredentialSource;
import app.auth.CredentialStore;
import app.auth.LoginFragment;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.mfr.plugin.MfrAuthPlugin;

/**
 * The Mfr login form: a user name and the code AuthCodeGenerator makes for it as password. The
 * login's external ids are the user name split by the plugin's external_id_separators; the MFR
 * server then accepts or refuses the login report.
 */
public class DefaultAuthFragment extends LoginFragment<MfrAuthPlugin>
{
    @Override
    protected String getTitleText()
    {
        final MfrAuthPlugin plugin = getPlugin();
        return getString( StringIds.auth_default_title, plugin != null ? plugin.getIconLabel() : "" );
    }

    @Override
    protected void onLoginFormShown()
    {
        // The remembered credentials fill the form.
        CredentialStore.loadCredentials( getActivity(), pluginId, new Credentials( null, null ) );
    }

    @Override
    protected CredentialSource createCredentialSource()
    {
        return new Credentials( textOf( usernameField ), textOf( passwordField ) );
    }

    @Override
    protected void onLoginAuthorized()
    {
        final String username = textOf( usernameField ).trim();
        final String password = textOf( passwordField ).trim();
        if( username.isEmpty() || password.isEmpty() || !password.equals( AuthCodeGenerator.generateCode( username ) ) )
        {
            handleLoginResult( AuthResult.INVALID_CREDENTIALS, null, null );
            return;
        }

        final AuthData authData = new AuthData( pluginId );
        authData.setUserId( username );
        final MfrAuthPlugin plugin = getPlugin();
        for( String id : splitExternalIds( username, plugin != null ? plugin.getExternalIdSeparators() : null ) )
            authData.addExternalIdentifier( id );
        handleLoginResult( AuthResult.LOGGED_IN, authData, null );
    }

    /**
     * The parts of the text between any of the separators, trimmed, empty parts left out; the
     * whole text when there are no separators.
     */
    public static List<String> splitExternalIds( String text, List<String> separators )
    {
        List<String> parts = new ArrayList<>();
        parts.add( text );
        if( separators != null )
            for( String separator : separators )
            {
                if( separator.isEmpty() )
                    continue;
                List<String> next = new ArrayList<>();
                for( String part : parts )
                    for( String piece : part.split( Pattern.quote( separator ) ) )
                        next.add( piece );
                parts = next;
            }

        List<String> ids = new ArrayList<>();
        for( String part : parts )
            if( !part.trim().isEmpty() )
                ids.add( part.trim() );
        return ids;
    }

    private static String textOf( TextView view )
    {
        return view != null && view.getText() != null ? view.getText().toString() : "";
    }

    /**
     * The user name and password as a JSON text; importing fills the form.
     */
    private class Credentials implements CredentialSource
    {
        private final String username;

        private final String password;

        Credentials( String username, String password )
        {
            this.username = username;
            this.password = password;
        }

        @Override
        public String exportData( boolean useEncryption )
        {
            try
            {
                return new JSONObject().put( "username", username ).put( "password", password ).toString();
            }
            catch( JSONException e )
            {
                return null;
            }
        }

        @Override
        public void importData( String data )
        {
            try
            {
                final JSONObject json = new JSONObject( data );
                if( usernameField != null )
                    usernameField.setText( json.optString( "username" ) );
                if( passwordField != null )
                    passwordField.setText( json.optString( "password" ) );
            }
            catch( JSONException e )
            {
                // Unreadable stored credentials leave the form empty.
            }
        }
    }
}
