package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import app.auth.AuthCodeGenerator;
import app.auth.PluginReference;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;

/** The sign-in side plugins: the login start screen, the list of sign-ins and the code generator. */
public class AuthPluginsTest extends AuthTestBase {

	@Test
	public void startScreenSignsInInItsPopupAndOpensTheRegistration() throws Exception {
		tapLabel("Välkommen");
		tapInScreen("Logga in");
		signIn("anna;skola1", AuthCodeGenerator.generateCode("anna;skola1"), false);
		waitFor(() -> ((MfrApplication) app()).getNetworkClient().isSatisfied(new PluginReference("40")));
		assertEquals("anna;skola1", new org.json.JSONObject(server.received("/mfr/auth/login").get(0).bodyText()).getString("user_id"));
		tapInScreen("Inget konto? Registrera dig här");
		waitFor(() -> visibleTexts().contains("Kommunens webb"));
	}

	@Test
	public void listShowsTheSignInsAndStartsOne() {
		tapLabel("Inloggningar");
		tapInScreen("Logga in på Skolkonto");
		waitFor(() -> visibleTexts().contains("Logga in med Azure AD"));
	}

	@Test
	public void generatorMakesTheCodeOfTheText() {
		tapLabel("Inloggningskod");
		TextView code = activity.findViewById(ViewIds.password);
		tapInScreen("Skapa kod");
		assertEquals(AuthCodeGenerator.generateCode("anna;skola1"), code.getText().toString());
		((TextView) activity.findViewById(ViewIds.username)).setText("");
		tapInScreen("Skapa kod");
		assertEquals("", code.getText().toString());
	}
}
