package app.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the login code for a user name: the first eight hex digits of the SHA-256 hash of the
 * trimmed text. The Mfr login (auth.DefaultAuthFragment) accepts a password only when it is this
 * code for the typed user name.
 */
public class AuthCodeGenerator
{
    public static String generateCode( CharSequence text )
    {
        try
        {
            byte[] hash = MessageDigest.getInstance( "SHA-256" )
                    .digest( text.toString().trim().getBytes( StandardCharsets.UTF_8 ) );
            StringBuilder code = new StringBuilder();
            for( int i = 0; i < 4; i++ )
                code.append( String.format( "%02x", hash[i] & 0xff ) );
            return code.toString();
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
