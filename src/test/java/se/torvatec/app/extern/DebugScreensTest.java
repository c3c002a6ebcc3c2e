package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.auth.AuthData;
import app.auth.CredentialStore;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import stubs.server.MessagingEndpoints;
import stubs.server.StandInServer;

/** The debug plugin: the info screen and each screen it opens, listing what the test made; the log is sent. */
public class DebugScreensTest extends MainTestBase {

	@Override
	protected void beforeLaunch() throws Exception {
		// a fresh process: the cookie handler is the JVM's, still holding an earlier test's cookie database
		CookieHandler.setDefault(null);
		java.lang.reflect.Method install = se.evrivik.lib.menu.MfrApplication.class.getDeclaredMethod("installCookieHandler");
		install.setAccessible(true);
		install.invoke(app());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("debug.test.key", "tested").commit();
	}

	private void openDebug() {
		tapLabel("Felsökning");
		waitFor(() -> activity.findViewById(ViewIds.view_type_2_button) != null);
	}

	/** Opens a screen from the info screen's button, waits for the text, and returns what it shows. */
	private List<String> screen(int button, String expected) {
		activity.findViewById(button).performClick();
		waitFor(() -> visibleTexts().contains(expected));
		List<String> texts = visibleTexts();
		activity.onBackPressed();
		idle();
		return texts;
	}

	@Test
	public void eachScreenListsWhatTheTestMade() throws Exception {
		// a cookie from the company server, a cached document, a stored sign-in
		CookieHandler.getDefault().put(URI.create(server.baseUrl() + "/mfr/plugins"),
				Collections.singletonMap("Set-Cookie", Collections.singletonList("DEVICE_TOKEN=tok123; Path=/; Max-Age=3600")));
		File http = new File(app().getCacheDir(), "http");
		http.mkdirs();
		try (FileWriter w = new FileWriter(new File(http, "0123abcd.0"))) {
			w.write(server.baseUrl() + "/mfr/cached\nGET\n");
		}
		AuthData signIn = new AuthData("40");
		signIn.setToken("token-anna");
		CredentialStore.storeAuthData(app(), "40", signIn);

		openDebug();
		List<String> info = visibleTexts();
		assertTrue(info.toString(), info.containsAll(Arrays.asList(server.baseUrl(), StandInServer.COMPANY, "tok123")));
		assertTrue(screen(ViewIds.view_type_2_button, "debug.test.key = tested").contains("debug.test.key = tested"));
		List<String> cache = screen(ViewIds.view_type_4_button, server.baseUrl() + "/mfr/cached");
		assertTrue(cache.toString(), cache.stream().anyMatch(t -> t.endsWith(" byte, 1 dokument")));
		assertTrue(screen(ViewIds.view_type_5_button, "Om appen").contains("Hem"));
		List<String> cookies = screen(ViewIds.view_type_6_button, "DEVICE_TOKEN");
		assertTrue(cookies.toString(), cookies.contains("tok123"));
		// the events of this start (start_app, or start_plugin once a plugin was opened), newest first
		activity.findViewById(ViewIds.view_type_7_button).performClick();
		waitFor(() -> visibleTexts().contains("Uppdatera") && (visibleTexts().contains("start_app") || visibleTexts().contains("start_plugin")));
		activity.onBackPressed();
		idle();
		List<String> signIns = screen(ViewIds.view_type_8_button, "Rensa sparade inloggningar");
		assertTrue(signIns.toString(), signIns.contains("40"));
	}

	@Test
	public void theLogIsSentToTheServer() {
		openDebug();
		activity.findViewById(ViewIds.view_type_3_button).performClick();
		tapLabel("Skicka");
		waitFor(() -> !MessagingEndpoints.of(server).logs.isEmpty());
		List<MessagingEndpoints.Part> parts = MessagingEndpoints.of(server).logs.get(0);
		// logcat gives nothing here: the log file part goes out empty
		assertEquals("logcat.txt", MessagingEndpoints.find(parts, "logfile").fileName);
		assertEquals("Loggfil", MessagingEndpoints.find(parts, "subject").text());
		assertEquals("dev@kommun.example", MessagingEndpoints.find(parts, "to").text());
		waitFor(() -> app().getString(StringIds.log_sent).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theServerSwitchChangesTheServerUrl() {
		openDebug();
		tapLabel(app().getString(StringIds.switch_to_default_server));
		assertEquals(app().getString(StringIds.default_server_url),
				PreferenceManager.getDefaultSharedPreferences(app()).getString(SERVER_PREF, null));
	}
}
