package app.auth;

import android.os.Bundle;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

/**
 * Contains the results of a authentication session.
 */
public class AuthData {
    /**
     * The id of the plugin that managed the authentication.
     */
    private final String pluginId;

    /**
     * The authentication token.
     */
    private String token;

    /**
     * The token type.
     */
    private String tokenType;

    /**
     * The expiration date for the token, if its not null.
     */
    private Date expires;

    /**
     * The refresh token, if its not null.
     */
    private String refreshToken;

    /**
     * The identifier for the user the authentication was performed for or null
     * if no user identifier is set.
     */
    private String userId;

    /**
     * A human readable name for the user the authentication was performed for
     * or null if no user name is set.
     */
    private String userName;

    /**
     * Whether the auth data is marked as MFR verified.
     */
    private boolean mfrVerified;

    /**
     * The auto logged out state of the auth data.
     */
    private boolean autoLoggedOut;

    /**
     * The set of identifiers associated with the authentication.
     */
    private final HashSet<String> externalIdentifiers = new HashSet<>();

    /**
     * Extracts the authentication data from the bundle.
     *
     * @param bundle The source.
     * @return The extracted data or null if the bundle did not contain an
     * authentication result.
     */
    public static AuthData fromBundle(Bundle bundle) {
        // The plugin id key marks a stored result; without it the bundle holds no auth data and
        // null is returned, even if other prefixed keys are present.
        if (!bundle.containsKey(prefixKey("auth_plugin_id")))
            return null;

        AuthData authData =
                new AuthData(bundle.getString(prefixKey("auth_plugin_id")));

        // Absent string keys read back as null, which matches the null state the writer skips, so
        // a round trip keeps unset fields unset.
        authData.setUserId(bundle.getString(prefixKey("user_id")));
        authData.setUserName(bundle.getString(prefixKey("user_name")));
        authData.setTokenType(bundle.getString(prefixKey("token_type")));
        authData.setToken(bundle.getString(prefixKey("token")));
        authData.setRefreshToken(bundle.getString(prefixKey("refresh_token")));

        // Expiry is stored as whole seconds since the epoch, so it is scaled back to milliseconds;
        // for example 1700000000 becomes 1700000000000 ms. Sub-second precision is lost in the
        // round trip.
        if (bundle.containsKey(prefixKey("expires")))
            authData.setExpires(new Date(bundle.getLong(prefixKey("expires")) * 1000));

        // Both flags default to false when the key is missing, matching a freshly constructed
        // instance.
        authData.setMfrVerified(bundle.getBoolean(prefixKey("mfr_verified"), false));
        authData.setAutoLoggedOut(bundle.getBoolean(prefixKey("auto_logged_out"),
                false));

        String[] extenalIdentifierArray =
                bundle.getStringArray(prefixKey("external_identifiers"));

        // A missing array leaves the set empty; duplicates collapse because the target is a set.
        if (extenalIdentifierArray != null) {
            for (String extenalIdentifier : extenalIdentifierArray)
                authData.addExternalIdentifier(extenalIdentifier);
        }

        return authData;
    }

    /**
     * Creates auth data for the plugin that managed the authentication.
     */
    public AuthData(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * Formats the authentication state as a JSON object.
     *
     * @return The generated JSON object.
     */
    private JSONObject toJson() {
        // Returns null on a JSON error, so callers must check the result before use.
        try {
            JSONObject root = new JSONObject();

            // The plugin id is always written, even when null; all other string fields are written
            // only when set.
            root.put("auth_plugin_id", pluginId);

            if (userId != null)
                root.put("user_id", userId);
            if (userName != null)
                root.put("user_name", userName);
            if (tokenType != null)
                root.put("token_type", tokenType);
            if (token != null)
                root.put("token", token);
            // Seconds, not milliseconds: 1700000000123 ms is written as 1700000000. The refresh
            // token and the two flags are not part of this base object; toReportJson adds them.
            if (expires != null)
                root.put("expires", expires.getTime() / 1000);

            if (!externalIdentifiers.isEmpty()) {
                JSONArray externalIdentifiers = new JSONArray();

                for (String externalIdentifier : this.externalIdentifiers)
                    externalIdentifiers.put(externalIdentifier);

                root.put("external_identifiers", externalIdentifiers);
            }

            return root;
        } catch (JSONException e) {
            Logger.error("Error generating auth report JSON", e);
            return null;
        }
    }

    /**
     * Imports a JSON object into the authentication data.
     *
     * @param json The JSON string data to read from.
     */
    public void readJson(String json) {
        // Only keys present in the JSON overwrite fields; absent keys leave the current values
        // untouched, so this merges rather than replaces. Identifiers are added to the existing
        // set, never cleared first.
        try {
            JSONObject root = new JSONObject(json);
            if (root.has("user_id"))
                setUserId(root.getString("user_id"));
            if (root.has("user_name"))
                setUserName(root.getString("user_name"));

            if (root.has("token_type"))
                setTokenType(root.getString("token_type"));
            if (root.has("token"))
                setToken(root.getString("token"));
            if (root.has("refresh_token"))
                setRefreshToken(root.getString("refresh_token"));

            // Expects seconds, the same unit toJson and writeToBundle produce.
            if (root.has("expires"))
                setExpires(new Date(root.getLong("expires") * 1000));

            if (root.has("mfr_verified"))
                setMfrVerified(root.getBoolean("mfr_verified"));

            if (root.has("auto_logged_out"))
                setAutoLoggedOut(root.getBoolean("auto_logged_out"));

            if (root.has("external_identifiers")) {
                JSONArray externalIdentifiers =
                        root.getJSONArray("external_identifiers");
                for (int i = 0; i < externalIdentifiers.length(); i++)
                    addExternalIdentifier(externalIdentifiers.getString(i));
            }
        } catch (JSONException e) {
            // On a parse error, fields set before the failing key stay applied, so the object can
            // be partly updated.
            Logger.error("Error decoding data as JSON", e);
        }
    }

    /**
     * Formats the authentication state as a JSON object including the
     * verification state, the auto logged out state and the refresh token.
     *
     * @return The generated JSON object in text form.
     */
    public String toReportJson() {
        // Builds on the base object, then adds the fields toJson leaves out. Returns null if
        // either step fails.
        JSONObject root = toJson();
        if (root != null)
            try {
                root.put("mfr_verified", mfrVerified);
                root.put("auto_logged_out", autoLoggedOut);

                if (refreshToken != null)
                    root.put("refresh_token", refreshToken);

                return root.toString();
            } catch (JSONException e) {
                Logger.error("Error encoding auth report data", e);
                return null;
            }

        return null;
    }

    /**
     * Adds the authentication data into the specified bundle.
     *
     * @param bundle The destination bundle.
     */
    public void writeToBundle(Bundle bundle) {
        // Every key goes through prefixKey so these entries do not collide with other keys in a
        // shared bundle, such as fragment saved state.
        bundle.putString(prefixKey("auth_plugin_id"), pluginId);

        if (userId != null)
            bundle.putString(prefixKey("user_id"), userId);
        if (userName != null)
            bundle.putString(prefixKey("user_name"), userName);
        if (tokenType != null)
            bundle.putString(prefixKey("token_type"), tokenType);
        if (token != null)
            bundle.putString(prefixKey("token"), token);
        if (refreshToken != null)
            bundle.putString(prefixKey("refresh_token"), refreshToken);
        if (expires != null)
            bundle.putLong(prefixKey("expires"), expires.getTime() / 1000);

        // Flags are always written, so fromBundle's false defaults only apply to bundles not
        // produced here.
        bundle.putBoolean(prefixKey("mfr_verified"), mfrVerified);
        bundle.putBoolean(prefixKey("auto_logged_out"), autoLoggedOut);

        // An empty set writes no key; fromBundle then sees a null array and also ends with an
        // empty set.
        if (!externalIdentifiers.isEmpty()) {
            String[] extenalIdentifierArray =
                    new String[externalIdentifiers.size()];
            extenalIdentifierArray = externalIdentifiers.toArray(extenalIdentifierArray);
            bundle.putStringArray(prefixKey("external_identifiers"),
                    extenalIdentifierArray);
        }
    }

    /**
     * Creates a bundle key name for a key.
     *
     * @param keySuffix The suffix appended to the bundle prefix.
     * @return The generated key string value.
     */
    private static String prefixKey(String keySuffix) {
        return "se.evrivik.lib.mfr.auth." + keySuffix;
    }

    /**
     * Adds an external identifier to the auth data.
     *
     * @param externalIdentifier The external identifier to add.
     */
    public void addExternalIdentifier(String externalIdentifier) {
        externalIdentifiers.add(externalIdentifier);
    }

    /**
     * Returns the authentication token.
     */
    public String getToken() {
        return token;
    }

    /**
     * Returns the pluginId value.
     */
    public String getPluginId() {
        return pluginId;
    }

    /**
     * Returns the expires value.
     */
    public Date getExpires() {
        return expires;
    }

    /**
     * Returns the external identifiers.
     */
    public Set<String> getExternalIdentifiers() {
        // Returns the live set, so changes by the caller change this object.
        return externalIdentifiers;
    }

    /**
     * Returns the refreshToken  value.
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Returns the tokenType value.
     */
    public String getTokenType() {
        return tokenType;
    }

    /**
     * Returns the userId  value.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Returns the userName value.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the autoLoggedOut value.
     */
    public boolean isAutoLoggedOut() {
        return autoLoggedOut;
    }

    /**
     * Returns the mfrVerified value.
     */
    public boolean isMfrVerified() {
        return mfrVerified;
    }

    /**
     * Sets the token value.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Sets the autoLoggedOut value.
     */
    public void setAutoLoggedOut(boolean autoLoggedOut) {
        this.autoLoggedOut = autoLoggedOut;
    }

    /**
     * Sets the expires value.
     */
    public void setExpires(Date expires) {
        this.expires = expires;
    }

    /**
     * Sets the mfrVerified value.
     */
    public void setMfrVerified(boolean mfrVerified) {
        this.mfrVerified = mfrVerified;
    }

    @Override
    public String toString() {
        // May return null when JSON encoding fails.
        return toReportJson();
    }

    /**
     * Sets the refreshToken value.
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Sets the tokenType value.
     */
    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * Sets the userId value.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Sets the userName value.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String toJsonString() {
        // Throws a NullPointerException if toJson failed and returned null.
        return toJson().toString();
    }
}
