package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import com.microsoft.aad.adal.AuthenticationContext;

import app.data.CookieStore2;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;
import stubs.server.AuthEndpoints;
import stubs.server.StandInServer;

/** Azure AD sign-in through ADAL, through Main, against the stand-in authority. */
public class AdalSignInTest extends AuthTestBase {

	/** ADAL's sign-in page (AuthenticationActivity), once the app has opened it; its request. */
	private ShadowActivity.IntentForResult signInPage() {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor(() -> {
			started[0] = shadowOf(activity).getNextStartedActivityForResult();
			return started[0] != null && started[0].intent.getComponent() != null;
		});
		assertEquals("com.microsoft.aad.adal.AuthenticationActivity", started[0].intent.getComponent().getClassName());
		return started[0];
	}

	/**
	 * Stands in for the user on Azure AD's sign-in page, which ADAL opened in its AuthenticationActivity:
	 * the page ends at the redirect URI with an authorization code (the stand-in's code names the user),
	 * or the user cancels it.
	 */
	private void answerSignInPage(String user) throws Exception {
		ShadowActivity.IntentForResult page = signInPage();
		Serializable request = page.intent.getSerializableExtra("com.microsoft.aad.adal:BrowserRequestMessage");
		Intent result = new Intent().putExtra("com.microsoft.aad.adal:RequestId", (Integer) call(request, "getRequestId"));
		if (user != null) {
			String state = Base64.encodeToString(("a=" + call(request, "getAuthority") + "&r=" + call(request, "getResource"))
					.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.URL_SAFE);
			result.putExtra("com.microsoft.aad.adal:BrowserRequestInfo", request)
					.putExtra("com.microsoft.aad.adal:BrowserFinalUrl", "kommun://auth?code=" + Uri.encode(user) + "&state=" + state);
		}
		// 2003: the page reached the redirect URI; 2001: the user cancelled
		shadowOf(activity).receiveResult(page.intent, user != null ? 2003 : 2001, result);
		idle();
	}

	/** A getter of ADAL's package-private request. */
	private static Object call(Object target, String getter) throws Exception {
		Method method = target.getClass().getMethod(getter);
		method.setAccessible(true);
		return method.invoke(target);
	}

	@Test
	public void signsInWithAStandInTokenOpensTheGatedPluginAndSignsOut() throws Exception {
		tapLabel("Skolans sidor");
		tapInScreen("Logga in på Skolkonto");
		tapInScreen("Logga in");
		answerSignInPage("anna.berg@kommun.example");
		waitFor(() -> visibleTexts().contains("Kommunens app."));
		// the token was checked against the ADFS metadata's certificate
		assertEquals(1, server.received("/adfs/federationmetadata.xml").size());
		JSONObject report = new JSONObject(server.received("/mfr/auth/login").get(0).bodyText());
		assertEquals("44", report.getString("auth_plugin_id"));
		assertEquals("anna.berg@kommun.example", report.getString("user_id"));
		assertEquals("Anna Berg", report.getString("user_name"));
		assertEquals("[\"skola1\"]", report.getJSONArray("external_identifiers").toString());
		String authority = server.baseUrl() + "/adfs";

		// cookies of the authority and of a cookie domain (a school page the user visited)
		CookieManager.getInstance().setCookie(authority, "sso=1");
		CookieManager.getInstance().setCookie("https://kommun.example/skola", "session=2");
		CookieStore2.addUrl("https://kommun.example/skola");
		tapInMenu("Logga ut från Skolkonto");
		tapInScreen("Logga ut");
		waitFor(() -> !server.received("/mfr/auth/logout").isEmpty());
		waitFor(() -> visibleTexts().contains("Kommunens app."));
		assertNull(((MfrApplication) app()).getNetworkClient().getAuthData("44"));
		assertFalse(new AuthenticationContext(app(), authority, false).getCache().getAll().hasNext());
		// expired (Robolectric's cookie manager keeps an expired cookie's name, without its value)
		assertFalse(String.valueOf(CookieManager.getInstance().getCookie(authority)).contains("sso=1"));
		assertFalse(String.valueOf(CookieManager.getInstance().getCookie("https://kommun.example/skola")).contains("session=2"));
	}

	@Test
	public void cancelledPageAndMissingCertificateShowTheError() throws Exception {
		server.handle("/adfs/federationmetadata.xml", (request, exchange) -> StandInServer.send(exchange, 404, "text/plain", ""));
		tapInMenu("Logga in på Skolkonto");
		tapInScreen("Logga in");
		waitFor(() -> visibleTexts().contains("Serverfel (-102)"));

		server.handle("/adfs/federationmetadata.xml", (request, exchange) -> AuthEndpoints.metadata(server, exchange));
		tapInScreen("Logga in");
		answerSignInPage(null);
		waitFor(() -> visibleTexts().contains("Inloggningen avbröts"));
		assertTrue(server.received("/mfr/auth/login").isEmpty());
	}

	@Test
	public void webPageShowsItsUri() {
		tapLabel("Skolwebben");
		waitFor(() -> webView() != null && shadowOf(webView()).getLastLoadedUrl() != null);
		assertEquals(server.baseUrl() + "/web/index.html", shadowOf(webView()).getLastLoadedUrl());
	}

	private WebView webView() {
		return activity.findViewById(ViewIds.webView);
	}
}
