/*
 * Parses a compact JWT string, checks it against an optional X.509 certificate, and exposes its
 * claims as strings. parse hands the token to CertificateJwtParser, which splits it on dots and
 * Base64url-decodes the header into a JwsHeader that rejects encrypted tokens and validates every
 * known header parameter. It then either recurses into a nested token or verifies the signature,
 * and builds a ClaimSet that validates the known claims, including time claims checked with a
 * five-minute skew. The resulting JwtParser holds only the header and the claim set and answers
 * claim lookups. Rejections are thrown as JwtException, which is an IOException.
 */
package se.evrivik.lib.adal;

import android.text.TextUtils;
import android.util.Base64;

import app.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from parse through CertificateJwtParser, so every instance wraps a header
 * and claim set that have already passed validation.
 */
public class JwtParser {

    private final JwsHeader header;
    private final ClaimSet claims;

    private JwtParser(JwsHeader header, ClaimSet claims) {
        this.header = header;
        this.claims = claims;
    }

    /**
     * Uses the URL-safe alphabet with no padding and no line wrapping, which is how JWT segments
     * are encoded; malformed input makes Android's Base64 throw IllegalArgumentException, which
     * decodeUtf8 turns into JwtException.
     */
    private static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] encodeBase64(byte[] data) {
        return Base64.encode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * The certificate may be null; in that case an RS256 signature is logged as unchecked, alg
     * "none" is allowed, and HS256 passes without a check.
     */
    public static JwtParser parse(String jwt, X509Certificate cert) throws JwtException {
        return new CertificateJwtParser(cert).parseToken(jwt);
    }

    /**
     * Returns null when the claim is absent, because ClaimSet turns the JSONException from
     * getString into null.
     */
    public String getClaim(Claim claim) {
        return claims.getClaim(claim);
    }

    public String getClaimByName(String claim) {
        return claims.getClaimString(claim);
    }

    public enum TokenType {
        JWE, JWS

    }

    public enum Algorithm {
        none, HS256, RS256
    }

    public enum HeaderParameter {
        TYPE("typ"),
        CONTENT_TYPE("cty"),
        ISSUER("iss"),
        SUBJECT("sub"),
        AUDIENCE("aud"),
        ALGORITHM("alg"),
        ENCRYPTION_ALGORITHM("enc"),
        COMPRESSION_ALGORITHM("zip"),
        JWK_SET_URI("jku"),
        JSON_WEB_KEY("jwk"),
        KEY_ID("kid"),
        X509_URI("x5u"),
        X509_CERTIFICATE_CHAIN("x5c"),
        X509_CERTIFICATE_SHA_1_FINGERPRINT("x5t"),
        X509_CERTIFICATE_SHA_256_FINGERPRINT("x5t#S256"),
        CRITICAL("crit");

        private final String headerName;

        HeaderParameter(String headerName) {
            this.headerName = headerName;
        }

        /**
         * Case-sensitive linear scan over the wire names such as "kid" or "x5t#S256"; returns null
         * for any name not in the enum, and callers treat null as unknown.
         */
        public static HeaderParameter fromName(String name) {
            HeaderParameter result;
            for (HeaderParameter headerParameter : HeaderParameter.values()) {
                result = headerParameter;

                if (result.getHeaderName().equals(name)) {
                    return result;
                }
            }
            return null;
        }

        /**
         * Called once for each header key that fromName recognises; a return means the value is
         * accepted, and a rejection throws.
         */
        public void validate(String value) throws JwtException {
            switch (this) {
                case CONTENT_TYPE:
                    // cty is accepted only when it equals "JWT", ignoring case; parseToken uses
                    // that same value to detect a nested token.
                    if (!"JWT".equalsIgnoreCase(value)) {
                        throw new JwtException("ADAL - Unsupported " + "Content-Type" + ": " + value);
                    }
                    break;
                case ALGORITHM:
                    Algorithm a = null;
                    // The match against the enum names is case-sensitive, so "RS256" passes but
                    // "rs256" throws; verifySignature later calls Algorithm.valueOf on this value
                    // and relies on this check.
                    for (Algorithm known : Algorithm.values()) {
                        if (known.name().equals(value)) {
                            a = known;
                        }
                    }
                    if (a == null) {
                        throw new JwtException("ADAL - Unsupported " + "Algorithm" + ": " + value);
                    }
                    break;
                case TYPE:
                    // typ may be "JOSE" or "JWT", ignoring case; any other value, such as
                    // "at+jwt", is rejected.
                    if (!"JOSE".equalsIgnoreCase(value) && !"JWT".equalsIgnoreCase(value)) {
                        throw new JwtException("ADAL - Unsupported " + "Type" + ": " + value);
                    }

                    break;

                case CRITICAL:
                    try {
                        // crit must be a JSON array of header names that this enum knows: ["kid"]
                        // passes, ["kid","exp"] throws on "exp", and text that is not an array
                        // throws JSONException, which is wrapped.
                        JSONArray crits = new JSONArray(value);
                        for (int i = 0; i < crits.length(); i++) {
                            String crit = crits.getString(i);
                            HeaderParameter headerParameter = fromName(crit);
                            if (headerParameter == null) {
                                throw new JwtException(
                                        "ADAL - Unsupported " + "Critical header parameter" + ": " + crit);
                            }
                        }

                        break;
                    } catch (JSONException ex) {
                        throw new JwtException(ex);
                    }

                // These parameters are accepted with no check of their value.
                case AUDIENCE:
                case ISSUER:
                case SUBJECT:
                case JSON_WEB_KEY:
                case JWK_SET_URI:
                case X509_URI:
                case X509_CERTIFICATE_CHAIN:
                case X509_CERTIFICATE_SHA_1_FINGERPRINT:
                case X509_CERTIFICATE_SHA_256_FINGERPRINT:
                case KEY_ID:
                    break;

                // Reached by "enc" and "zip"; "enc" never gets here because JwsHeader rejects it
                // first, so a "zip" header makes the whole token fail.
                default:
                    throw new JwtException("ADAL - Header parameter " + this + " is not implemented");
            }
        }

        public String getHeaderName() {
            return headerName;
        }
    }

    public enum Claim {
        AUDIENCE("aud"),
        EXPIRATION_TIME("exp"),
        NOT_BEFORE("nbf"),
        ISSUED_AT("iat"),
        ISSUER("iss"),
        JWT_ID("jti"),
        SUBJECT("sub"),
        APP_ID("appid"),
        APP_ACR("appidacr"),
        AUTH_CONTEXT_CLASS_REF("acr"),
        AUTH_METHOD("amr"),
        IDENTITY_PROVIDER("idp"),
        FAMILY_NAME("family_name"),
        GIVEN_NAME("given_name"),
        GROUPS("groups"),
        NAME("unique_name"),
        OBJECT_ID("oid"),
        ROLES("roles"),
        SCOPE("scp"),
        TENANT_ID("tid"),
        USER_PRINCIPAL_NAME("upn"),
        VERSION("ver");

        private final String claimName;


        Claim(String claimName) {
            this.claimName = claimName;
        }

        /**
         * Same case-sensitive scan as HeaderParameter.fromName; a null result means a non-standard
         * claim, which is logged and not rejected.
         */
        public static Claim fromName(String name) {
            Claim result;
            for (Claim claim : Claim.values()) {
                result = claim;

                if (result.getClaimName().equals(name)) {
                    return result;
                }
            }
            return null;
        }

        /**
         * Only the three time claims are checked; every other known claim passes with no check.
         */
        public void validate(String value) throws JwtException {
            switch (this) {
                case EXPIRATION_TIME:
                    try {
                        Date now = new Date();
                        // The value is seconds since the epoch, plus 300 seconds of skew, turned
                        // into milliseconds; for exp=1000 the limit is 1,300,000 ms, and the token
                        // is rejected once now is at or past it.
                        Date expiration = new Date((Long.parseLong(value) + 5 * 60) * 1000);

                        if (!expiration.after(now)) {
                            throw new JwtException("ADAL - JWT token expired " + expiration);
                        }
                        // ADAL uses a skew of +/- 5 minutes
                    } catch (RuntimeException ex) {
                        throw new JwtException(ex);
                    }
                    break;
                case NOT_BEFORE:
                    try {
                        Date now = new Date();
                        // Skew is subtracted here: for nbf=1000 the limit is 700,000 ms, and the
                        // token passes only when that instant is strictly before now.
                        Date nbf = new Date((Long.parseLong(value) - 5 * 60) * 1000);

                        if (!nbf.before(now)) {
                            throw new JwtException("ADAL - JWT token still invalid " + nbf);
                        }
                        // ADAL uses a skew of +/- 5 minutes
                    } catch (RuntimeException ex) {
                        throw new JwtException(ex);
                    }
                    break;
                case ISSUED_AT:
                    try {
                        Date now = new Date();
                        // Same rule as nbf: an iat more than five minutes in the future is
                        // rejected.
                        Date iat = new Date((Long.parseLong(value) - 5 * 60) * 1000);

                        if (!iat.before(now)) {
                            throw new JwtException("ADAL - JWT token issued in the future " + iat);
                        }
                        // ADAL uses a skew of +/- 5 minutes
                    } catch (RuntimeException ex) {
                        throw new JwtException(ex);
                    }
                    break;

                case AUDIENCE:
                case ISSUER:
                case SUBJECT:
                case USER_PRINCIPAL_NAME:
                case APP_ACR:
                case APP_ID:
                case GIVEN_NAME:
                case FAMILY_NAME:
                case AUTH_CONTEXT_CLASS_REF:
                case AUTH_METHOD:
                case IDENTITY_PROVIDER:
                case JWT_ID:
                case NAME:
                case OBJECT_ID:
                case ROLES:
                case SCOPE:
                case VERSION:
                case GROUPS:
                case TENANT_ID:
                    break;

                default:
                    break;
            }
        }

        public String getClaimName() {
            return claimName;
        }
    }

    /**
     * Parsed and validated entirely in its constructor, so any JwsHeader that exists has passed
     * validateHeader.
     */
    private static class JwsHeader {
        private final JSONObject json;
        private TokenType tokenType;

        JwsHeader(String json) throws JwtException {
            try {
                this.json = new JSONObject(json);
            } catch (JSONException ex) {
                throw new JwtException(ex);
            }
            // An "enc" key marks an encrypted token, which is rejected at once; because of this, a
            // JwsHeader that constructs always has type JWS.
            if (this.json.has(HeaderParameter.ENCRYPTION_ALGORITHM.getHeaderName())) {
                tokenType = TokenType.JWE;
                throw new JwtException("ADAL - JWE not supported");
            }

            tokenType = TokenType.JWS;

            validateHeader();
        }

        private void validateHeader() throws JwtException {
            // alg is the only required parameter and is checked before the loop, so a header with
            // no alg fails even if all its other keys are valid.
            boolean alg = json.has(HeaderParameter.ALGORITHM.getHeaderName());
            if (!alg) {
                throw new JwtException("ADAL - Required header parameter Algorithm not found!");
            }

            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = null;

                try {
                    // Each value is read as a string, so crit arrives as its JSON text and is
                    // re-parsed in validate.
                    value = json.getString(key);

                    HeaderParameter hp = HeaderParameter.fromName(key);
                    if (hp != null) {
                        hp.validate(value);
                    } else {
                        // Unknown header parameters are only logged with their value; they never
                        // cause rejection.
                        Logger.warn("ADAL - Unsupported JWS header parameter: " + key + " -> " + value);
                    }
                } catch (JSONException ex) {
                    throw new JwtException(ex);
                }
            }
        }

        public TokenType getTokenType() {
            return tokenType;
        }

        /**
         * Returns null when the parameter is absent; parseToken and verifySignature both depend on
         * this for optional cty and fingerprint headers.
         */
        public String getHeaderValue(HeaderParameter header) {
            try {
                return json.getString(header.getHeaderName());
            } catch (JSONException ex) {
                return null;
            }
        }
    }

    /**
     * Parses and validates the payload in its constructor; lookups after that return null instead
     * of throwing.
     */
    private static class ClaimSet {
        private final JSONObject json;

        ClaimSet(String json) throws JwtException {
            try {
                this.json = new JSONObject(json);
                // Both a parse failure and a JSONException while reading claims leave through the
                // catch below as JwtException.
                validateClaims();
            } catch (JSONException e) {
                throw new JwtException(e);
            }

        }

        private void validateClaims() throws JwtException {
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = null;

                try {
                    value = json.getString(key);

                    Claim c = Claim.fromName(key);
                    if (c != null) {
                        c.validate(value);
                    } else {
                        // Claims the Claim enum does not know are logged at info level with their
                        // values and are still kept for getClaimString.
                        Logger.info("ADAL - Non-standard JWT claim: " + key + " -> " + value);
                    }
                } catch (JSONException ex) {
                    throw new JwtException(ex);
                }
            }
        }

        public String getClaimString(String claim) {
            try {
                return json.getString(claim);
            } catch (JSONException ex) {
                return null;
            }
        }

        public String getClaim(Claim claim) {
            return getClaimString(claim.getClaimName());
        }
    }

    /**
     * The certificate may be null; verifySignature decides per algorithm what a null certificate
     * means.
     */
    private static class CertificateJwtParser {
        private final X509Certificate certificate;

        CertificateJwtParser(X509Certificate certificate) {
            this.certificate = certificate;
        }

        /**
         * Decodes one dot-separated segment into UTF-8 text; bad Base64 becomes JwtException
         * rather than an unchecked exception.
         */
        private String decodeUtf8(String part) throws JwtException {
            try {
                byte[] data = decodeBase64(part);
                return new String(data, "UTF-8");
            } catch (IllegalArgumentException ex) {
                throw new JwtException(ex);
            } catch (UnsupportedEncodingException ex) {
                throw new JwtException(ex);
            }
        }

        private JwtParser createParser(JwsHeader header, String claims) throws JwtException {
            ClaimSet set = new ClaimSet(claims);

            return new JwtParser(header, set);
        }

        /**
         * claims is not used in the checks below; signingInput is the two encoded segments exactly
         * as received, which is what the signature covers.
         */
        private void verifySignature(JwsHeader header, String claims, String signingInput, String signature) throws JwtException {
            // Safe to call only after JwsHeader has run, because its ALGORITHM validation
            // guarantees the value matches an enum constant.
            Algorithm a = Algorithm.valueOf(header.getHeaderValue(HeaderParameter.ALGORITHM));

            switch (a) {
                case none:
                    // A token signed with "none" is rejected when a certificate is supplied, and
                    // accepted only when none is.
                    if (certificate != null) {
                        throw new JwtException(
                                "ADAL - Algorithm 'none' not accepted when a signing certificate is provided!");
                    }

                    // The third segment must be empty, as in "header.payload."; parseToken keeps
                    // that empty string because it splits with limit -1.
                    if (!TextUtils.isEmpty(signature)) {
                        throw new JwtException("ADAL - Signature not empty for algorithm 'none': " + signature);
                    }

                    break;


                case RS256:

                    // With no certificate, an RS256 token is logged and accepted without checking
                    // its signature.
                    if (certificate == null) {
                        Logger.debug("ADAL - Signing certificate not provided! JWS signature could not be validated.");
                        break;
                    }

                    try {
                        // See if fingerprint is present...
                        HeaderParameter fingerPrintHeader = HeaderParameter.X509_CERTIFICATE_SHA_256_FINGERPRINT;
                        String fingerPrintVal = header.getHeaderValue(fingerPrintHeader);

                        // The SHA-256 thumbprint takes priority; the SHA-1 one is consulted only
                        // when x5t#S256 is absent, and fingerPrintHeader records which one was
                        // found.
                        if (fingerPrintVal == null) {
                            fingerPrintHeader = HeaderParameter.X509_CERTIFICATE_SHA_1_FINGERPRINT;
                            fingerPrintVal = header.getHeaderValue(fingerPrintHeader);
                        }

                        // If neither thumbprint header is present, this step is skipped and the
                        // signature check below still runs.
                        if (fingerPrintVal != null) {
                            // Convert fingerprint from String to byte[]
                            byte[] fingerPrint = fingerPrintVal.getBytes("US-ASCII");

                            // Get certificate as byte[]
                            byte[] certBA = certificate.getEncoded();

                            // The digest algorithm follows the header that was found, so the
                            // comparison hashes with the same function the issuer used.
                            MessageDigest md = MessageDigest
                                    .getInstance(fingerPrintHeader == HeaderParameter.X509_CERTIFICATE_SHA_256_FINGERPRINT
                                            ? "SHA-256"
                                            : "SHA-1");

                            byte[] digest = md.digest(certBA);

                            // The thumbprint is compared as unpadded Base64url text: a 32-byte
                            // SHA-256 digest gives 43 characters and a 20-byte SHA-1 digest gives
                            // 27.
                            byte[] sha256encoded = encodeBase64(digest);

                            if (!Arrays.equals(fingerPrint, sha256encoded)) {
                                throw new JwtException(
                                        "ADAL - Provided signing certificate does not match fingerprint in JWS header!");
                            }

                            Logger.debug("ADAL - Signing certificate fingerprint matches!");
                        }

                    } catch (UnsupportedEncodingException ex) {
                        throw new JwtException(ex);
                    } catch (CertificateEncodingException ex) {
                        // A certificate that cannot be encoded, or a missing digest algorithm, is
                        // only logged, and verification goes on to the signature check.
                        Logger.error("ADAL - Signing certificate error! Certificate fingerprint could not be verified.", ex);

                    } catch (NoSuchAlgorithmException ex) {
                        Logger.error(
                                "ADAL - Message digest algorithm SHA1 not found! Certificate fingerprint could not be verified.",
                                ex);
                    }

                    try {
                        // RS256 means an RSA signature over a SHA-256 digest, verified with the
                        // certificate's public key.
                        Signature sig = Signature.getInstance("SHA256withRSA");

                        sig.initVerify(certificate);
                        // The signature covers the ASCII bytes of "segment0.segment1" as received,
                        // not the decoded JSON.
                        sig.update(signingInput.getBytes("US-ASCII"));

                        // A false result throws; Base64 or key errors from these calls are wrapped
                        // by the generic catch below.
                        if (!sig.verify(decodeBase64(signature))) {
                            throw new JwtException("ADAL - JWS signature failed validation!");
                        }
                    } catch (NoSuchAlgorithmException ex) {
                        // If the provider lacks SHA256withRSA, the failure is logged and the token
                        // is accepted.
                        Logger.error("ADAL - Signing algorithm SHA256withRSA not found! JWS signature could not be validated.", ex);
                    } catch (JwtException ex) {
                        // Rethrown as is, so the generic catch does not wrap the signature failure
                        // a second time.
                        throw ex;
                    } catch (Exception ex) {
                        throw new JwtException("ADAL - Error validating JWS signature!", ex);
                    }
                    break;
                case HS256:
                    // HS256 needs a shared secret, which this parser does not hold; with a
                    // certificate the token is rejected, and without one it passes unchecked.
                    if (certificate != null) {
                        throw new JwtException(
                                "ADAL - Algorithm 'HS256' cannot be validated with the provided signing certificate!");
                    }
                    break;
            }
        }

        /**
         * Control path: split, decode and validate the header, then either recurse into a nested
         * token or verify the signature and build the claim set.
         */
        JwtParser parseToken(String jwt) throws JwtException {
            // A limit of -1 keeps trailing empty strings, so "a.b." yields three parts with an
            // empty signature rather than two.
            String[] parts = jwt.split("\\.", -1);

            // Fewer than two parts cannot hold both a header and a payload, so the token is
            // rejected before any decoding.
            if (parts.length < 2) {
                throw new JwtException(
                        "ADAL - Invalid JWT, at least two parts required, found " + parts.length);
            }

            String data = parts[0];

            // Header validation runs before the payload is even decoded, so a bad header fails
            // early.
            JwsHeader jwsHeader = new JwsHeader(decodeUtf8(data));

            if (jwsHeader.getTokenType() == TokenType.JWS) {

                // JWS tokens must have exactly three segments; a five-segment string, for example,
                // is rejected here.
                if (parts.length != 3) {
                    throw new JwtException("ADAL - Only JWS compact serialization is supported.");
                }

                String claims = decodeUtf8(parts[1]);

                // When cty is "JWT", the decoded payload is itself a compact token and is parsed
                // recursively; only that inner token's signature is verified and only its claims
                // are returned.
                if ("JWT".equalsIgnoreCase(jwsHeader.getHeaderValue(HeaderParameter.CONTENT_TYPE))) {
                    // Nested JWT (NJWT)
                    return parseToken(claims);
                } else {
                    String signature = parts[2];
                    String signingInput = parts[0] + "." + parts[1];

                    verifySignature(jwsHeader, claims, signingInput, signature);

                    // The ClaimSet is built only after the signature check passes, so time-claim
                    // errors appear only for tokens whose signature was accepted.
                    return createParser(jwsHeader, claims);
                }
            }

            return null;
        }
    }

    /**
     * Extends IOException, so callers handle parse and validation failures through the same
     * checked path as I/O errors.
     */
    public static class JwtException extends IOException {

        public JwtException(String message) {
            super(message);
        }

        public JwtException(String message, Throwable cause) {
            super(message, cause);
        }

        public JwtException(Throwable cause) {
            super(cause);
        }
    }
}
