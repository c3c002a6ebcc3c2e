/*
 * Configures a sign-in plugin from a JSON parameter string and exposes the parsed settings through
 * getters. setParams first lets the superclass handle the string, then resets every setting and
 * reads resource_id and redirect_uri, an optional metadata_uri or else an optional signing
 * certificate, two optional string lists and a credentials mode. It ends by rejecting the call if
 * either required value is still null. The plugin offers a login fragment as its default screen
 * and a logout fragment as its alternate.
 */
package se.evrivik.lib.adal;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.mfr.plugin.AuthPlugin;

import adal.AdalResources;

import app.log.Logger;
import app.support.JsonUtils;

public class AdalAuthPlugin extends AuthPlugin {
    public enum CredentialsMode {
        NO_SAVE, CLEAR_ALL, CLEAR_TOKEN_AND_MAYBE_ALL, MAYBE_CLEAR;

        /**
         * Matches case-insensitively, so "clear_all" gives CLEAR_ALL; a null or unknown name is
         * logged and returns null, which setParams treats as keeping the default.
         */
        public static CredentialsMode fromName(String name)
        {
            for (CredentialsMode e : CredentialsMode.values()) {
                if (e.name().equalsIgnoreCase(name)) {
                    return e;
                }
            }
            Logger.info("Unknown CredentialsMode: " + name);
            return null;
        }
    }

    private String resourceId;
    private String redirectUri;
    private String metadataUri;
    private X509Certificate signingCert;
    private ArrayList<String> cookieDomains;
    private ArrayList<String> externalIdClaims;
    private CredentialsMode credentialsMode;
    public AdalAuthPlugin(JSONObject json, Uri baseUri) throws JSONException {
        super(json, baseUri);
    }

    public AdalAuthPlugin() {}

    @Override
    public void setParams(String params) {
        super.setParams(params);
        resourceId = null;
        redirectUri = null;
        metadataUri = null;
        signingCert = null;
        cookieDomains = null;
        externalIdClaims = null;
        // Resetting before parsing means a second call never keeps settings from earlier params;
        // the mode stays CLEAR_TOKEN_AND_MAYBE_ALL whenever credentials_mode is absent or unknown.
        credentialsMode = CredentialsMode.CLEAR_TOKEN_AND_MAYBE_ALL;
        if (!TextUtils.isEmpty(params)) {
            // Every parse failure lands in the catch below and is only logged. Because resource_id
            // and redirect_uri are read first, a failure in a later field still passes the final
            // checks, leaving that field and the ones after it at their reset values.
            try {
                JSONObject json = new JSONObject(params);
                resourceId = json.getString("resource_id");
                redirectUri = json.getString("redirect_uri");
                metadataUri = JsonUtils.getStringOrNull(json, "metadata_uri");
                // A certificate is parsed only when no metadata_uri is given; the string's ASCII
                // bytes go to the X.509 CertificateFactory, which accepts DER bytes or PEM-style
                // text with BEGIN and END lines.
                if ((metadataUri == null) && json.has("signing_cert")) {
                    String encodedCert = json.getString("signing_cert");
                    InputStream encodedCertStream = new ByteArrayInputStream(encodedCert
                            .getBytes("US-ASCII"));
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    signingCert = (X509Certificate) certFactory.generateCertificate(encodedCertStream);
                }
                // An absent key leaves the list null, while an empty JSON array gives an empty
                // list; the same holds for external_id_claims below.
                if (json.has("cookie_domains")) {
                    JSONArray array = json.getJSONArray("cookie_domains");
                    ArrayList<String> list = new ArrayList<>();
                    for (int n = 0; n < array.length(); ++n) {
                        list.add(array.getString(n));
                    }
                    cookieDomains = list;
                }
                if (json.has("external_id_claims")) {
                    JSONArray array = json.getJSONArray("external_id_claims");
                    ArrayList<String> list = new ArrayList<>();
                    for (int n = 0; n < array.length(); ++n) {
                        list.add(array.getString(n));
                    }
                    externalIdClaims = list;
                }
                String credentialsModeName = JsonUtils.getStringOrNull(json, "credentials_mode");
                if(credentialsModeName != null) {
                    CredentialsMode credentialsMode1 = CredentialsMode.fromName(credentialsModeName);
                    if(credentialsMode1 != null) {
                        credentialsMode = credentialsMode1;
                    }
                }
            }
            catch (Exception e) {
                Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
            }
        }
        // Empty params skip parsing entirely, so they always end here with the resource_id
        // exception.
        if (resourceId == null) throw new IllegalArgumentException("Required parameter resource_id not found!");
        if (redirectUri == null) throw new IllegalArgumentException("Required parameter redirect_uri not found!");
    }

    public ArrayList<String> getCookieDomains() {
        return cookieDomains;
    }

    public CredentialsMode getCredentialsMode() {
        return credentialsMode;
    }

    public ArrayList<String> getExternalIdClaims() {
        return externalIdClaims;
    }

    @Override
    protected int getDefaultTitleResId() { return AdalResources.default_title; }

    @Override
    protected int getTitleResId() { return AdalResources.title; }

    @Override
    public boolean hasCustomAuth() {
        return false;
    }

    @Override
    public AdalLoginFragment createDefaultScreen() {
        return new AdalLoginFragment();
    }

    @Override
    public AdalLogoutFragment createAlternateScreen() {
        return new AdalLogoutFragment();
    }

    public String getMetadataUri() {
        return metadataUri;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getResourceId() {
        return resourceId;
    }

    public X509Certificate getSigningCert() {
        return signingCert;
    }
}
