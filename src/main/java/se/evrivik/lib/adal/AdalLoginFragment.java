/*
 * Runs an interactive Azure AD sign-in through the ADAL library and turns the returned access
 * token into an AuthData login result. onCreate reads the plugin settings and builds the
 * authentication context. When the user is authorized, the optional metadata URL is fetched first
 * to get a signing certificate, and then LoginTask runs. Both background tasks report back through
 * onActivityResult under their own request codes, and that method chains the steps. A successful
 * token is parsed against the signing certificate into user ID, display name, expiry and external
 * IDs. cachedTokens is shared between loading remembered credentials, the login task and
 * createCredentialSource.
 */
package se.evrivik.lib.adal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import app.data.HttpClient;

import com.microsoft.aad.adal.AuthenticationCancelError;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationSettings;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.auth.AuthData;
import app.auth.AuthResult;
import app.auth.ConnectivityTester;
import app.auth.CredentialStore;
import app.auth.LoginFragment;
import app.log.Logger;
import app.support.RequestCodeRegistry;

import res.AuthStrings;
import adal.auth.Base64Text;
import adal.auth.LayoutIds;

import se.evrivik.lib.menu.TaskHelperFragment;

/*
 * Login Fragment for Azure Active directory
 *
 */
public class AdalLoginFragment extends LoginFragment<AdalAuthPlugin>
    {
    /**
     * Registry-derived codes tag the results of the login task and the certificate fetch so
     * onActivityResult can tell them apart from each other and from ADAL's own codes.
     */
    private static final int LOGIN_REQUEST_CODE = RequestCodeRegistry.codeFor( "se.evrivik.lib.adal.AdalLoginFragment.Login" );

    private static final int CERT_REQUEST_CODE = RequestCodeRegistry.codeFor( "se.evrivik.lib.adal.AdalLoginFragment.SigningCertificate" );

    private String authority;

    private String clientId;

    private String resourceId;

    private String redirectUri;

    private String adfsMetadataUrl;

    /**
     * Verifies the access token; it starts as the plugin's configured certificate and is replaced
     * when the metadata download yields one.
     */
    private X509Certificate signingCertificate;

    private AuthenticationContext authContext;

    /**
     * Holds the remembered credential text: it is loaded when the form is shown, passed to
     * LoginTask, replaced by the user ID after a remembered login, and wrapped by
     * createCredentialSource.
     */
    private String cachedTokens;

    /**
     * Claim names whose values become external identifiers; null means none are extracted.
     */
    private ArrayList< String > externalIds;

    private AdalAuthPlugin.CredentialsMode saveMode;

    // a claim value may be a JSON array, possibly nested, or a single ID
    private void addExternalIdsFromJson(AuthData auth,String json)
        {
        if( json == null )
            return;

        // Example: the value ["a",["b","c"]] yields "a", whose parse as an array fails so it is
        // added as is, then the inner array text, which recurses and adds "b" and "c".
        try {
            JSONArray ids = new JSONArray( json  );

            for( int i = 0; i < ids.length(); ++i )
                {
                try {
                    addExternalIdsFromJson( auth, ids.getString( i ) );
                    }
                catch( JSONException e )
                    {
                    // Only this element is skipped; the remaining elements are still processed.
                    Logger.warn( "Error extracting external IDs from string '" + json + "'", e );
                    }
                }
            }
        catch( JSONException e )
            {
            // Text that is not a JSON array, such as a single plain ID, is stored unchanged.
            auth.addExternalIdentifier( json  );
            }
        }

    private void addExternalIds(AuthData auth,JwtParser jwt)
        {
        if( externalIds == null )
            return;

        // A claim missing from the token gives null, which addExternalIdsFromJson ignores.
        for( String idname : externalIds )
            {
            String ids = jwt.getClaimByName( idname );
            addExternalIdsFromJson( auth, ids );
            }
        }

    private Date getExpirationDate(JwtParser jwt)
        {
        // The claim is in seconds since the epoch, so it is scaled to milliseconds: "1500000000"
        // becomes 1500000000000 ms.
        String exp = jwt.getClaim( JwtParser.Claim.EXPIRATION_TIME );
        if( exp != null )
            return new Date( Long.parseLong( exp ) * 1000 );

        return null;
        }

    private String getUserPrincipal(JwtParser jwt)
        {
        // Fallback order is UPN, then name, then subject; the result is null if none is present.
        String upn = jwt.getClaim( JwtParser.Claim.USER_PRINCIPAL_NAME );
        if( upn == null )
            upn = jwt.getClaim( JwtParser.Claim.NAME );
        if( upn == null )
            upn = jwt.getClaim( JwtParser.Claim.SUBJECT );

        return upn;
        }

    private String getDisplayName(JwtParser jwt)
        {
        String userGivenName = jwt.getClaim( JwtParser.Claim.GIVEN_NAME  );
        String userFamilyName = jwt.getClaim( JwtParser.Claim.FAMILY_NAME );

        // With given name "Ann" and family name "Berg", both are passed to the fullNameFormat
        // string resource in that order.
        if( userGivenName != null && userFamilyName != null )
            return getString( AuthStrings.fullNameFormat,userGivenName,userFamilyName);
        else if( userGivenName != null )
            return userGivenName;
        else if( userFamilyName != null )
            return userFamilyName;
        else
            {
            // Unlike getUserPrincipal, this fallback tries the plain name before the UPN.
            String userName = jwt.getClaim( JwtParser.Claim.NAME );
            if( userName == null )
                userName = jwt.getClaim( JwtParser.Claim.USER_PRINCIPAL_NAME );
            if( userName == null )
                userName = jwt.getClaim( JwtParser.Claim.SUBJECT );
            return userName;
            }
        }

    private void startLoginWithMetadata()
        {
        // The metadata path returns through onActivityResult under CERT_REQUEST_CODE, which then
        // calls startLoginTask; without a metadata URL the login task starts directly.
        if( adfsMetadataUrl != null )
            fetchAdfsMetadata();
        else
            startLoginTask();
        }

    private void startLoginTask()
        {
        // if certificate is needed but not available
        if( signingCertificate == null && adfsMetadataUrl != null )
            {
            Logger.info( "Login failed); could not retrieve ADFS signing certificate from " + adfsMetadataUrl );
            // A certificate supplied by the plugin also satisfies this check, so a failed download
            // only ends the login when no certificate was configured.
            handleLoginResult( AuthResult.SERVER_ERROR, null, "-102" );
            return;
            }

        // The task receives LOGIN_REQUEST_CODE and the remembered cachedTokens; its result is
        // handled in onActivityResult.
        LoginTask loginTask = new LoginTask( getNavigationConfig(), reportCallback, LOGIN_REQUEST_CODE,
                this,authContext,authority,clientId,resourceId,redirectUri,cachedTokens);
        loginTask.execute();
        }

    private void ensureSecretKey()
        {
        // The settings object is a shared singleton, so the key set here serves every
        // authentication context in the process.
        AuthenticationSettings settings = AuthenticationSettings.INSTANCE;

        // if key is already set
        if( settings.getSecretKeyData() != null )
            return;

        // Derives a 256-bit key with 100 iterations from a fixed password and salt, re-wraps the
        // encoded bytes as an AES key and stores them. On any failure only a warning is logged and
        // no key is set.
        try {
            PBEKeySpec spec = new PBEKeySpec( "android_id".toCharArray(),"android_id".getBytes(), 100, 256 );

            SecretKeyFactory factory = SecretKeyFactory.getInstance( "PBCQohuQJA076Ddo992UnhNDE-GGL-SY" );
            Key key = factory.generateSecret( spec );
            SecretKeySpec secret = new SecretKeySpec( key.getEncoded(), "AES" );
            settings.setSecretKey( secret.getEncoded() );
            }
        catch( Exception e )
            {
            Logger.warn( "Error generating key for secure storage.", e );
            }
        }

    @Override
    protected void onLoginFormShown()
        {
        super.onLoginFormShown();

        // Remembered credentials are read only when the credentials mode is not NO_SAVE.
        if( isRememberChecked() )
            {
            Base64Text base64Text = new Base64Text();
            // loadCredentials fills base64Text, and its text becomes cachedTokens for the next
            // LoginTask.
            CredentialStore.loadCredentials(getActivity(), pluginId, base64Text );

            cachedTokens = base64Text.text;
            }
        }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
        {
        // results meant for the ADAL authentication context
        if( requestCode == 1003 || requestCode == 1001 || requestCode == 1002 )
            {
            // The context is null when onCreate found no plugin.
            if( authContext != null )
                authContext.onActivityResult( requestCode, resultCode, data );
            else
                Logger.warn( "Authentication context missing for ADAL activity result." );
            }
        else if( requestCode == CERT_REQUEST_CODE )
            {
            // Data is null when the fetch failed, since the task then delivers RESULT_CANCELED
            // without an Intent; the configured certificate is kept.
            if( data != null )
                {
                try {
                    String subject;

                    String certPem = data.getStringExtra( "SigningCertificatePem" );
                    // The PEM text comes from findSigningCertificate, with BEGIN and END lines
                    // around the base64 body.
                    ByteArrayInputStream in = new ByteArrayInputStream( certPem.getBytes( "US-ASCII" ) );
                    CertificateFactory factory = CertificateFactory.getInstance( "X.509" );
                    signingCertificate = (X509Certificate) factory.generateCertificate( in );

                    subject = signingCertificate.getSubjectX500Principal().getName();
                    Logger.debug( "Retrieved ADFS signing certificate from " + adfsMetadataUrl + ", subject: " + subject );
                    }catch( Exception e )
                    {
                    // A decoding failure keeps the earlier certificate value.
                    Logger.error( "Error decoding ADFS signing certificate", e );
                    }
                }
            // Runs whether or not the fetch succeeded; startLoginTask decides whether a missing
            // certificate ends the login.
            startLoginTask();
            }
            else if( requestCode == LOGIN_REQUEST_CODE )
            {
            // Parse token
            if( resultCode == Activity.RESULT_OK )
                {
                String accessToken = data.getStringExtra( "LoginTaskExtraAccessToken" );
                String refreshToken = data.getStringExtra( "LoginTaskExtraRefreshToken" );

                if( accessToken != null )
                    {
                    try {
                        // build remember last login data block
                        JwtParser jwt = JwtParser.parse(accessToken, signingCertificate);
                        AuthData auth = new AuthData(pluginId);

                        auth.setUserId(getUserPrincipal(jwt));
                        auth.setToken(accessToken);
                        auth.setRefreshToken(refreshToken);
                        auth.setExpires(getExpirationDate(jwt));
                        auth.setUserName(getDisplayName(jwt));

                        addExternalIds(auth, jwt);

                        if (isRememberChecked()) {
                            // After a remembered login the credential text becomes the user ID,
                            // which createCredentialSource then wraps.
                            cachedTokens = auth.getUserId();
                        }

                        handleLoginResult(AuthResult.LOGGED_IN, auth, null);
                    } catch (JwtParser.JwtException e) {
                        // error parsing JWT
                        Logger.error("Error parsing access token", e);
                        handleLoginResult(AuthResult.SERVER_ERROR, null, e.getMessage());
                    }
                    }
                else
                    {
                    Logger.info( "Login failed; No access token!");
                    handleLoginResult( AuthResult.SERVER_ERROR,null,"-101");
                    }
                }
            else
                {
                // On a non-OK result the task supplies the failure as a serialized Throwable; a
                // cancel error maps to CANCELLED and everything else to SERVER_ERROR.
                Throwable error = (Throwable) data.getSerializableExtra( "LoginTaskExtraError" );

                // was cancelled?
                if( error instanceof AuthenticationCancelError )
                    handleLoginResult( AuthResult.CANCELLED,null,null);
                else
                    {
                    Logger.error( "Error in login",error );
                    handleLoginResult( AuthResult.SERVER_ERROR,null, error.getMessage() );
                    }
                }
            }
        else
            super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onCreate(Bundle state)
        {
        super.onCreate(state);

        // Without a plugin every setting stays null and no authentication context is created.
        AdalAuthPlugin plugin = getPlugin();

        if( plugin != null )
            {
            authority = plugin.getUrl();
            clientId = plugin.getAppId();
            resourceId = plugin.getResourceId();
            redirectUri = plugin.getRedirectUri();
            adfsMetadataUrl = plugin.getMetadataUri();
            signingCertificate = plugin.getSigningCert();
            externalIds = plugin.getExternalIdClaims();
            saveMode = plugin.getCredentialsMode();

            // key for ADAL secure storage
            ensureSecretKey();

            // Created after ensureSecretKey, so the storage key is already set when the context is
            // built.
            authContext = new AuthenticationContext( getActivity(), authority, false);
            }
        }

    private void fetchAdfsMetadata()
        {
        // The task delivers its result through reportCallback under CERT_REQUEST_CODE.
        MetadataFetchTask task = new MetadataFetchTask( getNavigationConfig(), reportCallback, CERT_REQUEST_CODE,Uri.parse( adfsMetadataUrl ) );
        task.execute();
        }

    @Override
    protected String getLoginProgressMessage()
        {
        return getString( AuthStrings.loginProgressMessage );
        }

    /**
     * User has been authorized to log in; start the login flow.
     */
    @Override
    protected void onLoginAuthorized()
        {
        startLoginWithMetadata();
        }

    @Override
    protected boolean isRememberChecked()
        {
        // True for every mode except NO_SAVE, including a null saveMode.
        return saveMode != AdalAuthPlugin.CredentialsMode.NO_SAVE;
        }

    @Override
    protected Base64Text createCredentialSource()
        {
        return new Base64Text( cachedTokens );
        }

    /**
     * Downloads metadata XML in the background, extracts the first signing certificate as PEM text
     * and hands it back through the helper fragment, using RESULT_OK with the PEM extra or
     * RESULT_CANCELED with no data.
     */
    private static class MetadataFetchTask extends AsyncTask< Void, Void, String >
        {
        private final TaskHelperFragment callback;

        private final TaskHelperFragment.TaskClientId requestKey;

        private final int requestCode;

        private final Uri adfsUri;

        public MetadataFetchTask(TaskHelperFragment callback, TaskHelperFragment.TaskClientId key,int requestCode,Uri adfsUri)
            {
            this.callback = callback;
            this.requestKey = key;
            this.requestCode = requestCode;
                this.adfsUri = adfsUri;
            }

        /**
         * Searches depth first. The signing flag becomes true once inside a KeyDescriptor whose
         * use attribute is "signing", compared without case, and stays true for its subtree. Only
         * then does a non-empty X509Certificate element count.
         */
        private String findSigningCertificate(Element elem,boolean signing)
            {
            // check X509Certificate element if signing
            if( signing && "X509Certificate".equals( elem.getTagName() ) )
                {
                String certBase64 = elem.getTextContent();
                if( !TextUtils.isEmpty( certBase64 ) )
                    return "-----BEGIN CERTIFICATE-----\n" + certBase64 + "\n-----END CERTIFICATE-----";
                }
            // enter signing KeyDescriptor from here
            else if( !signing && "KeyDescriptor".equals( elem.getTagName() ) && "signing".equalsIgnoreCase( elem.getAttribute( "use" ) ) )
                signing = true;

            NodeList children = elem.getChildNodes();

            // The first certificate found in document order wins, and later descriptors are not
            // examined.
            for( int i = 0; i < children.getLength(); ++ i )
                {
                Node node = children.item( i );
                if( node instanceof Element )
                    {
                    String cert = findSigningCertificate( (Element)node, signing );
                    if( cert != null )
                        return cert;
                    }
                }
            return null;
            }

        private String parseMetadata(byte[] data)
            {
            try {
                DocumentBuilder builder;
                ByteArrayInputStream in = new ByteArrayInputStream( data );
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

                // reject DTDs so that external entities are never resolved
                try {
                    builderFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
                    }
                catch( ParserConfigurationException e )
                    {
                    // feature not supported by this parser
                    }

                // Any exception while building or parsing returns null, the same result as finding
                // no signing certificate.
                builder = builderFactory.newDocumentBuilder();
                Document document = builder.parse( in );
                return findSigningCertificate( document.getDocumentElement(), false );
                }
            catch( Exception e )
                {
                // error parsing metadata
                }
            return null;
            }


        @Override
        protected String doInBackground(Void... params)
            {
            // Stays null on an HTTP failure, a parse failure or a document without a signing
            // certificate.
            String certKey = null;

            final HttpClient client = new HttpClient();
            HttpClient.HttpRequest httpGet = client.get( adfsUri, null );
            // Redirects are followed so a moved metadata URL still resolves.
            httpGet.setFollowRedirects( true );
            client.execute( httpGet );
            int status = httpGet.getStatus();
            // When the connectivity tester is enabled it may replace the real HTTP status before
            // the success check.
            if( ConnectivityTester.ENABLED )
                status = ConnectivityTester.fetchStatus( ConnectivityTester.ServerType.RESOURCE_PROVIDER, status, this );

            if( HttpClient.isSuccess( status ) )
                {
                try {
                    certKey = parseMetadata( httpGet.getBody() );
                    if( certKey == null )
                        Logger.warn( "Failed parsing ADFS metadata from: " + adfsUri );
                    }
                catch( Exception e )
                    {
                    Logger.error( "Error decoding ADFS signing certificate", e );
                    }
                }
            else
                Logger.warn( "Failed loading ADFS metadata from: " + adfsUri + ", status: " + status );

            return certKey;
            }

        @Override
        protected void onPostExecute(String certKey)
            {
            // deliver the result to the callback
            int resultCode;
            Intent data = null;

            // Only a non-null PEM string counts as success; every other outcome is reported as
            // RESULT_CANCELED with null data.
            if( certKey != null )
                {
                resultCode = Activity.RESULT_OK;
                data = new Intent();
                data.putExtra( "SigningCertificatePem", certKey );
                }
            else
                resultCode = Activity.RESULT_CANCELED;

            callback.deliverResult( requestKey, requestCode, resultCode, data );
            }
        }

    @Override
    protected String getTitleText()
        {
        return getString( AuthStrings.titleLogin );
        }

    @Override
    protected int getLayoutId()
        {
        // The login screen uses the message layout rather than a credentials form.
        return LayoutIds.messageLayout;
        }
    }
