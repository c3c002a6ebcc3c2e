package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import stubs.server.StandInServer;

/** The start job: Main loads the plugin list from the company's server, shows the home plugin and opens a tapped one. */
public class StartTest extends MainTestBase {

	@Rule
	public final TestName name = new TestName();

	@Override
	protected void beforeLaunch() {
		if (name.getMethodName().startsWith("serverDown")) {
			server.stop();
		} else if (name.getMethodName().startsWith("emptyList")) {
			server.handle("/mfr/plugins/", (request, exchange) ->
					StandInServer.send(exchange, 200, "application/json", "{\"plugins\":[]}"));
		}
	}

	@Test
	public void loadsThePluginListShowsHomeAndOpensATappedPlugin() {
		StandInServer.Received list = server.received("/mfr/plugins/" + StandInServer.COMPANY).get(0);
		assertEquals("GET", list.method);
		assertEquals(StandInServer.COMPANY, list.header("se-evrivik-Company-Name"));
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Om appen"));

		tapLabel("Om appen");
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Kommunens app."));
	}

	@Test
	public void serverDownShowsTheStatusText() {
		assertStatus();
	}

	@Test
	public void emptyListShowsTheStatusText() {
		assertStatus();
	}

	private void assertStatus() {
		TextView status = activity.findViewById(ViewIds.statusText);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(app().getString(StringIds.noPluginsLoaded), status.getText().toString());
		assertFalse(activity.isFinishing());
	}
}
