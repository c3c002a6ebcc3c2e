package adal.auth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import app.auth.CredentialSource;

/**
 * A text kept by CredentialStore in Base64 form.
 */
public class Base64Text implements CredentialSource
    {
    public String text;

    public Base64Text()
        {
        }

    public Base64Text(String text)
        {
        this.text = text;
        }

    @Override
    public String exportData(boolean useEncryption)
        {
        return text == null ? null : Base64.encodeToString( text.getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP );
        }

    @Override
    public void importData(String data)
        {
        text = data == null ? null : new String( Base64.decode( data, Base64.NO_WRAP ), StandardCharsets.UTF_8 );
        }
    }
