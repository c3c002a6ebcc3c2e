package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.auth.AuthCodeGenerator;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;
import stubs.server.HostUiEndpoints;

/** Sign-in with the app's own server: the gate, login, logout, refusals and a restart, through Main. */
public class MfrSignInTest extends AuthTestBase {

	private String shownUser() {
		return ((TextView) activity.findViewById(ViewIds.username)).getText().toString();
	}

	@Test
	public void gatedPluginOpensAfterLoginAndIsGatedAgainAfterLogout() throws Exception {
		// two alternatives (Kommunkonto, Skolkonto): the chooser
		tapLabel("Skolans sidor");
		tapInScreen("Logga in på Kommunkonto");
		signIn("anna;skola1", AuthCodeGenerator.generateCode("anna;skola1"), true);
		waitFor(() -> visibleTexts().contains("Kommunens app."));
		JSONObject report = new JSONObject(server.received("/mfr/auth/login").get(0).bodyText());
		assertEquals("40", report.getString("auth_plugin_id"));
		assertEquals("anna;skola1", report.getString("user_id"));
		// the user name split at ";"
		assertEquals(2, report.getJSONArray("external_identifiers").length());
		assertTrue(report.getJSONArray("external_identifiers").toString().contains("\"skola1\""));

		tapInMenu("Logga ut från Kommunkonto");
		tapInScreen("Logga ut");
		waitFor(() -> !server.received("/mfr/auth/logout").isEmpty());
		assertEquals("{\"auth_plugin_id\":\"40\"}", server.received("/mfr/auth/logout").get(0).bodyText());
		waitFor(() -> visibleTexts().contains("Kommunens app."));
		activity.onBackPressed();
		idle();
		tapLabel("Skolans sidor");
		tapInScreen("Logga in på Kommunkonto");
		// gated again; the remembered user fills the form
		waitFor(() -> visibleTexts().contains("Användarnamn"));
		assertEquals("anna;skola1", shownUser());
	}

	@Test
	public void wrongPasswordAndRefusedLoginShowTheError() {
		tapInMenu("Logga in på Kommunkonto");
		signIn("anna;skola1", "fel", false);
		assertTrue(visibleTexts().contains("Fel användarnamn eller lösenord"));
		signIn("", "", false);
		assertTrue(visibleTexts().contains("Fel användarnamn eller lösenord"));
		assertTrue(server.received("/mfr/auth/login").isEmpty());

		// the right code for a user the server does not know
		signIn("okänd", AuthCodeGenerator.generateCode("okänd"), false);
		waitFor(() -> visibleTexts().contains("Servern godkände inte inloggningen (401)"));
		tapInScreen("Avbryt");
		tapLabel("Skolans sidor");
		waitFor(() -> visibleTexts().contains("Inloggningar"));
	}

	@Test
	public void signInSurvivesARestart() {
		tapInMenu("Logga in på Kommunkonto");
		signIn("anna;skola1", AuthCodeGenerator.generateCode("anna;skola1"), false);
		waitFor(() -> visibleTexts().contains("Logga ut från Kommunkonto"));

		// a new start reads the stored sign-ins again
		controller.pause().stop().destroy();
		((MfrApplication) app()).getNetworkClient().reload();
		controller = Robolectric.buildActivity(activity.getClass(), launchIntent().setClassName(app(), MAIN)).setup();
		activity = controller.get();
		waitFor(this::started);
		tapLabel("Skolans sidor");
		waitFor(() -> visibleTexts().contains("Kommunens app."));
	}

	@Test
	public void backOnTheLoginCancelsTheHeldPlugin() {
		tapLabel("Skolans sidor");
		tapInScreen("Logga in på Kommunkonto");
		waitFor(() -> visibleTexts().contains("Användarnamn"));
		activity.onBackPressed();
		idle();
		// a later sign-in from the menu no longer opens the plugin the gate held
		tapInMenu("Logga in på Kommunkonto");
		signIn("anna;skola1", AuthCodeGenerator.generateCode("anna;skola1"), false);
		waitFor(() -> visibleTexts().contains("Logga ut från Kommunkonto"));
		assertFalse(visibleTexts().toString(), visibleTexts().contains("Kommunens app."));
	}

	@Test
	public void storedSignInIsReportedAgainAfterSwitchingBack() throws Exception {
		// the first run's unprefixed preferences belong to the build's default server, not the stand-in: a first
		// switch away and back gives the stand-in's "kommun" its own set, as the default server has on a phone
		switchCompanyAndBack();
		tapInMenu("Logga in på Kommunkonto");
		signIn("anna;skola1", AuthCodeGenerator.generateCode("anna;skola1"), false);
		waitFor(() -> visibleTexts().contains("Logga ut från Kommunkonto"));
		int reports = server.received("/mfr/auth/login").size();

		// PendingAuthReporter re-sends the sign-in stored for the company switched back to
		switchCompanyAndBack();
		waitFor(() -> server.received("/mfr/auth/login").size() > reports);
		assertEquals("40", new JSONObject(server.received("/mfr/auth/login").get(reports).bodyText()).getString("auth_plugin_id"));
	}

	private void switchCompanyAndBack() {
		int lists = server.received("/mfr/plugins/kommun").size();
		tapInMenu("Byt kommun");
		// grannkommun's start screen over its home
		waitFor(() -> visibleTexts().contains("Kommunens app."));
		tapInMenu("Tillbaka till kommunen");
		// kommun's list again, and its home grid built from it
		waitFor(() -> server.received("/mfr/plugins/kommun").size() > lists && visibleTexts().contains("Tjänstelista"));
	}
}
