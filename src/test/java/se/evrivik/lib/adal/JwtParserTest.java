package se.evrivik.lib.adal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.AuthEndpoints;
import stubs.server.StandInServer;

/** The token checks of the ADAL sign-in: times, signature, thumbprint and algorithm. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JwtParserTest {
    private static StandInServer server;
    private static X509Certificate certificate;

    @BeforeClass
    public static void setUp() throws Exception {
        server = new StandInServer(0);
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(AuthEndpoints.certificatePem(server).getBytes(StandardCharsets.US_ASCII)));
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String token(JSONObject header, JSONObject claims) throws Exception {
        return AuthEndpoints.accessToken(server, header, claims);
    }

    private static void assertRejected(String token) {
        try {
            JwtParser.parse(token, certificate);
            fail("token accepted");
        } catch (JwtParser.JwtException expected) {
            // refused as a bad token
        }
    }

    @Test
    public void signedTokenWithinItsTimesGivesItsClaims() throws Exception {
        long expiry = now() + 3600;
        JSONObject claims = new JSONObject().put("upn", "anna.berg@kommun.example").put("exp", expiry)
                .put("nbf", now() - 60).put("iat", now() - 60);
        JwtParser jwt = JwtParser.parse(token(new JSONObject(), claims), certificate);
        assertEquals("anna.berg@kommun.example", jwt.getClaim(JwtParser.Claim.USER_PRINCIPAL_NAME));
        assertEquals(String.valueOf(expiry), jwt.getClaim(JwtParser.Claim.EXPIRATION_TIME));
        // within the five minutes' skew an expiry just passed is still accepted
        JwtParser.parse(token(new JSONObject(), new JSONObject().put("exp", now() - 120)), certificate);
    }

    @Test
    public void expiredOrNotYetValidTokensAreRefused() throws Exception {
        assertRejected(token(new JSONObject(), new JSONObject().put("exp", now() - 600)));
        assertRejected(token(new JSONObject(), new JSONObject().put("nbf", now() + 600)));
        assertRejected(token(new JSONObject(), new JSONObject().put("iat", now() + 600)));
    }

    @Test
    public void badSignatureOrThumbprintIsRefused() throws Exception {
        String good = token(new JSONObject(), new JSONObject().put("upn", "anna"));
        String[] parts = good.split("\\.");
        String otherClaims = Base64.encodeToString("{\"upn\":\"eve\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertRejected(parts[0] + "." + otherClaims + "." + parts[2]);
        assertRejected(token(new JSONObject().put("x5t", "AAAAAAAAAAAAAAAAAAAAAAAAAAA"), new JSONObject()));
    }

    @Test
    public void algorithmRules() throws Exception {
        assertRejected(token(new JSONObject().put("alg", "ES999"), new JSONObject()));
        // with a certificate an unsigned token is refused; without one it is read
        String unsigned = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "."
                + Base64.encodeToString("{\"sub\":\"anna\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".";
        assertRejected(unsigned);
        assertEquals("anna", JwtParser.parse(unsigned, null).getClaim(JwtParser.Claim.SUBJECT));
    }

    @Test
    public void headerTypeContentTypeAndCriticalRules() throws Exception {
        JSONObject claims = new JSONObject().put("sub", "anna");
        JwtParser.parse(token(new JSONObject().put("typ", "JOSE")
                .put("crit", new org.json.JSONArray().put("x5t")), claims), certificate);
        assertRejected(token(new JSONObject().put("typ", "XML"), claims));
        assertRejected(token(new JSONObject().put("cty", "text/plain"), claims));
        assertRejected(token(new JSONObject().put("crit", new org.json.JSONArray().put("x-unknown")), claims));
    }
}
