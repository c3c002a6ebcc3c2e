package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.CookieStore2;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;

/** Web apps (web_app plugins): start page, link targets, tel: links, page dialogs, file upload, reload on reconnect, back in history. */
@Config(qualifiers = "w400dp-h1600dp")
public class WebAppTest extends MainTestBase {

	/** Opens a home item and forgets the intents started so far (the start's permission request). */
	private void open(String label) {
		tapLabel(label);
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	private WebView webView() {
		waitFor(() -> activity.findViewById(ViewIds.webView) != null);
		return activity.findViewById(ViewIds.webView);
	}

	private WebViewClient client() {
		return shadowOf(webView()).getWebViewClient();
	}

	private WebChromeClient chrome() {
		return shadowOf(webView()).getWebChromeClient();
	}

	private AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void webAppLoadsItsPageAndFlushesCookiesWhenLoaded() {
		open("Tjänster");
		String page = server.baseUrl() + "/web/index.html";
		assertEquals(page, shadowOf(webView()).getLastLoadedUrl());
		assertTrue(visibleTexts().contains("Kommunens tjänster"));
		assertTrue(webView().getSettings().getUserAgentString(), webView().getSettings().getUserAgentString().endsWith(" Kommun/2.0 Mfr/5.7.4"));

		CookieStore2.clearUrls();
		client().onPageFinished(webView(), page);
		assertTrue(CookieStore2.getUrls().contains(page));
	}

	@Test
	public void pagesOfAnEarlierRunAreStillKnownAfterTheNextStart() {
		String page = server.baseUrl() + "/web/index.html";
		CookieStore2.addUrl(page);
		// the screen stops: the accessed URLs are saved; the process ends, and the next start restores them
		controller.pause().stop();
		CookieStore2.clearUrls();
		ReflectionHelpers.callInstanceMethod(MfrApplication.class, app(), "initWebViewDebugging");
		assertTrue(CookieStore2.getUrls().contains(page));
	}

	@Test
	public void linksFollowThePluginTarget() {
		String link = server.baseUrl() + "/web/private/index.html";
		// no target: the link loads in place
		open("Tjänster");
		assertFalse(client().shouldOverrideUrlLoading(webView(), link));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// a scheme the web view can't load goes to another app, as a browsable intent
		assertTrue(client().shouldOverrideUrlLoading(webView(), "geo:57.7,11.9"));
		Intent geo = shadowOf(activity).getNextStartedActivity();
		assertEquals("geo:57.7,11.9", geo.getDataString());
		assertTrue(geo.hasCategory(Intent.CATEGORY_BROWSABLE));
		activity.onBackPressed();
		idle();

		// EXTERN: another app shows the link
		open("Webbläsare");
		assertTrue(client().shouldOverrideUrlLoading(webView(), link));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());
		activity.onBackPressed();
		idle();

		// a plugin id: that plugin opens (the news)
		open("Tjänster/nyheter");
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("data:text/html;charset=utf-8,"));
		assertTrue(client().shouldOverrideUrlLoading(webView(), link));
		idle();
		waitFor(() -> visibleTexts().contains("Vägarbete på Storgatan"));
	}

	@Test
	public void telLinksDialOrCallTheNumberWithoutTheMode() {
		open("Tjänster/nyheter");
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
		assertTrue(client().shouldOverrideUrlLoading(webView(), "tel:0123456789?DIRECT"));
		idle();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0123456789", call.getDataString());

		assertTrue(client().shouldOverrideUrlLoading(webView(), "tel:0123456789?CONFIRM"));
		idle();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0123456789", dial.getDataString());

		// without the permission a direct call falls back to the dialer
		shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
		assertTrue(client().shouldOverrideUrlLoading(webView(), "tel:0123456789?DIRECT"));
		idle();
		// the system asks the user: the user refuses
		ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.CALL_PHONE), List.of(ask.requestedPermissions));
		activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		idle();
		Intent denied = shadowOf(activity).getNextStartedActivity();
		while (denied != null && !Intent.ACTION_DIAL.equals(denied.getAction())) {
			denied = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(denied);
		assertEquals(Intent.ACTION_DIAL, denied.getAction());
		assertEquals("tel:0123456789", denied.getDataString());
	}

	static class Auth extends HttpAuthHandler {
		String answer;

		@Override
		public boolean useHttpAuthUsernamePassword() {
			return false;
		}

		@Override
		public void proceed(String user, String password) {
			answer = user + ":" + password;
		}

		@Override
		public void cancel() {
			answer = "cancelled";
		}
	}

	static class Ssl extends SslErrorHandler {
		String answer;

		@Override
		public void proceed() {
			answer = "proceeded";
		}

		@Override
		public void cancel() {
			answer = "cancelled";
		}
	}

	@Test
	public void httpAuthAsksTheUserAndSslErrorsAreRefused() {
		open("Tjänster");
		Auth auth = new Auth();
		client().onReceivedHttpAuthRequest(webView(), auth, "127.0.0.1", "Mina sidor");
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(ViewIds.usernameInput)).setText("kommun");
		((EditText) dialog.findViewById(ViewIds.passwordInput)).setText("hemligt");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("kommun:hemligt", auth.answer);

		Ssl ssl = new Ssl();
		client().onReceivedSslError(webView(), ssl, new SslError(SslError.SSL_UNTRUSTED, new android.net.http.SslCertificate("CN=x", "CN=y", new java.util.Date(), new java.util.Date()), "https://127.0.0.1/"));
		assertNull(ssl.answer);
		TextView message = activity.findViewById(ViewIds.messageView);
		assertTrue(message.getText().toString(), message.getText().toString().contains("untrusted")
				|| message.getText().length() > 0);
	}

	@Test
	public void javaScriptDialogsAndGeolocationAnswerThePage() {
		open("Tjänster");
		List<Object> answers = new ArrayList<>();
		JsResult.ResultReceiver receiver = r -> answers.add(r instanceof JsPromptResult
				? ((JsPromptResult) r).getStringResult() : r.getResult());

		JsResult confirm = new JsResult(receiver);
		assertTrue(chrome().onJsConfirm(webView(), "", "Skicka?", confirm));
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(confirm).wasCancelled());
		assertTrue(chrome().onJsPrompt(webView(), "", "Namn?", "Anna", new JsPromptResult(receiver)));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("Anna"), answers);

		List<String> geo = new ArrayList<>();
		chrome().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
				(origin, allow, retain) -> geo.add(origin + " " + allow + " " + retain));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("http://127.0.0.1 true true"), geo);
	}

	@Test
	public void fileInputGetsTheChosenFile() {
		open("Tjänster");
		List<Uri[]> chosen = new ArrayList<>();
		ValueCallback<Uri[]> callback = chosen::add;
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			@Override public int getMode() { return MODE_OPEN; }
			@Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
			@Override public boolean isCaptureEnabled() { return false; }
			@Override public CharSequence getTitle() { return null; }
			@Override public String getFilenameHint() { return null; }
			@Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
		};
		assertTrue(chrome().onShowFileChooser(webView(), callback, params));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		Uri file = Uri.parse("content://files/intyg.pdf");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		idle();
		assertEquals(1, chosen.size());
		assertEquals(file, chosen.get(0)[0]);
	}

	@Test
	public void thePageReloadsWhenTheConnectionReturns() {
		open("Tjänster");
		app.support.ConnectivityMonitor monitor = app.support.ConnectivityMonitor.getInstance();
		android.net.ConnectivityManager cm = ReflectionHelpers.getField(monitor, "connectivityManager");
		android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
		android.net.ConnectivityManager.NetworkCallback callback = ReflectionHelpers.getField(monitor, "networkCallback");
		int reloads = shadowOf(webView()).getReloadInvocations();

		shadowOf(cm).setActiveNetworkInfo(null);
		callback.onLost(cm.getActiveNetwork());
		idle();
		assertEquals(reloads, shadowOf(webView()).getReloadInvocations());
		shadowOf(cm).setActiveNetworkInfo(connected);
		callback.onAvailable(cm.getActiveNetwork());
		idle();
		assertEquals(reloads + 1, shadowOf(webView()).getReloadInvocations());
	}

	@Test
	public void backGoesBackInThePageHistoryFirst() {
		open("Tjänster");
		shadowOf(webView()).setCanGoBack(true);
		activity.onBackPressed();
		idle();
		assertEquals(1, shadowOf(webView()).getGoBackInvocations());
		assertTrue(visibleTexts().contains("Kommunens tjänster"));

		shadowOf(webView()).setCanGoBack(false);
		activity.onBackPressed();
		idle();
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Webbläsare"));
	}
}
