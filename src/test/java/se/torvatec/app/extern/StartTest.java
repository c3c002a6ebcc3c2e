package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.server.StandInServer;

/** The start job: Main loads the plugin list from the company's server, shows the home plugin and opens a tapped one. */
public class StartTest extends MainTestBase {

	@Test
	public void loadsThePluginListShowsHomeAndOpensATappedPlugin() {
		StandInServer.Received list = server.received("/mfr/plugins/" + StandInServer.COMPANY).get(0);
		assertEquals("GET", list.method);
		assertEquals(StandInServer.COMPANY, list.header("se-evrivik-Company-Name"));
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Om appen"));

		tapLabel("Om appen");
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Kommunens app."));
	}
}
