/*
 * STAND-IN for the sign-in parts of the company's server and for Azure AD / ADFS, which are sign-in
 * services that can't be had on these machines. The company's server takes the app's login and
 * logout reports (the AuthData JSON): a login is accepted (200) for a user listed in
 * stubs/data/auth/users.json and refused (401) otherwise; a logout is accepted for an auth plugin
 * with an accepted login. For Azure AD it serves ADFS federation metadata with the stand-in's
 * signing certificate (stubs/data/auth/signing-cert.pem) and makes the access token a sign-in
 * would return: a JWT signed RS256 with the stand-in's key, carrying the claims the app reads.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthEndpoints {

	static void install(StandInServer server) {
		Set<String> signedIn = ConcurrentHashMap.newKeySet();
		// authLoginReportUrl = %1$s/mfr/auth/login
		server.handle("/mfr/auth/login", (request, exchange) -> {
			try {
				JSONObject report = new JSONObject(request.bodyText());
				String user = report.optString("user_id", null);
				if (user != null && knownUsers(server).contains(user)) {
					signedIn.add(report.getString("auth_plugin_id"));
					StandInServer.send(exchange, 200, "application/json", "{}");
				} else {
					StandInServer.send(exchange, 401, "text/plain", "unknown user");
				}
			} catch (JSONException e) {
				StandInServer.send(exchange, 400, "text/plain", e.getMessage());
			}
		});
		// authLogoutReportUrl = %1$s/mfr/auth/logout
		server.handle("/mfr/auth/logout", (request, exchange) -> {
			try {
				boolean known = signedIn.remove(new JSONObject(request.bodyText()).getString("auth_plugin_id"));
				StandInServer.send(exchange, known ? 200 : 401, "text/plain", known ? "" : "not signed in");
			} catch (JSONException e) {
				StandInServer.send(exchange, 400, "text/plain", e.getMessage());
			}
		});
		// The token endpoint of the Azure AD authority ({server}/adfs): the code names the user whom the
		// sign-in page accepted; the answer carries an access token for that user.
		server.handle("/adfs/oauth2/token", (request, exchange) -> {
			try {
				String user = request.form().get("code");
				JSONObject users = new JSONObject(read(server, "users.json"));
				if (user == null || !users.has(user)) {
					StandInServer.send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
					return;
				}
				long now = System.currentTimeMillis() / 1000;
				JSONObject claims = new JSONObject(users.getJSONObject(user).toString())
						.put("upn", user).put("aud", request.form().get("resource")).put("iat", now).put("nbf", now).put("exp", now + 3600);
				JSONObject answer = new JSONObject().put("token_type", "Bearer").put("expires_in", "3600")
						.put("resource", request.form().get("resource")).put("refresh_token", "refresh-" + now)
						.put("access_token", accessToken(server, new JSONObject(), claims));
				StandInServer.send(exchange, 200, "application/json", answer.toString());
			} catch (JSONException e) {
				StandInServer.send(exchange, 400, "text/plain", e.getMessage());
			}
		});
		// ADFS federation metadata: the signing certificate in a KeyDescriptor use="signing"
		server.handle("/adfs/federationmetadata.xml", (request, exchange) -> metadata(server, exchange));
	}

	/** Answers with the federation metadata. */
	public static void metadata(StandInServer server, HttpExchange exchange) throws IOException {
		String cert = pemBody(read(server, "signing-cert.pem"));
		StandInServer.send(exchange, 200, "application/xml; charset=utf-8",
				"<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\"><RoleDescriptor>"
						+ "<KeyDescriptor use=\"signing\"><KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
						+ "<X509Data><X509Certificate>" + cert + "</X509Certificate></X509Data>"
						+ "</KeyInfo></KeyDescriptor></RoleDescriptor></EntityDescriptor>");
	}

	/** The users the server knows. */
	public static Set<String> knownUsers(StandInServer server) throws IOException {
		Set<String> users = ConcurrentHashMap.newKeySet();
		try {
			for (java.util.Iterator<String> names = new JSONObject(read(server, "users.json")).keys(); names.hasNext(); ) {
				users.add(names.next());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return users;
	}

	/** The stand-in's signing certificate, as PEM text. */
	public static String certificatePem(StandInServer server) throws IOException {
		return read(server, "signing-cert.pem");
	}

	/**
	 * An access token as a sign-in returns it: header {alg RS256, typ JWT, x5t} with the given header
	 * fields put over it, the given claims and a signature by the stand-in's key.
	 */
	public static String accessToken(StandInServer server, JSONObject headerFields, JSONObject claims) throws IOException {
		try {
			byte[] der = Base64.getMimeDecoder().decode(pemBody(certificatePem(server)));
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new java.io.ByteArrayInputStream(der));
			JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT")
					.put("x5t", base64Url(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
			for (java.util.Iterator<String> names = headerFields.keys(); names.hasNext(); ) {
				String name = names.next();
				header.put(name, headerFields.get(name));
			}
			String input = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
					+ base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pemBody(read(server, "signing-key.pem")))));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(input.getBytes(StandardCharsets.US_ASCII));
			return input + "." + base64Url(signature.sign());
		} catch (GeneralSecurityException | JSONException e) {
			throw new IOException(e);
		}
	}

	private static String base64Url(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	private static String pemBody(String pem) {
		return pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
	}

	private static String read(StandInServer server, String name) throws IOException {
		return new String(Files.readAllBytes(new File(server.dataDir(), "auth/" + name).toPath()), StandardCharsets.UTF_8);
	}
}
