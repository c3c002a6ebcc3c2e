/*
 * Lets a login form hand its credentials to CredentialStore as one string and take them back.
 */
package app.auth;

public interface CredentialSource
{
    String exportData( boolean useEncryption );

    void importData( String data );
}
