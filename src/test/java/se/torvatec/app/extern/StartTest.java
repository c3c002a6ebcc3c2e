package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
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
	protected void beforeLaunch() throws Exception {
		if (name.getMethodName().startsWith("serverDown")) {
			server.stop();
		} else if (name.getMethodName().startsWith("emptyList")) {
			server.handle("/mfr/plugins/", (request, exchange) ->
					StandInServer.send(exchange, 200, "application/json", "{\"plugins\":[]}"));
		} else if (name.getMethodName().startsWith("reversedList")) {
			// the list's entries in the reverse of their list_index order
			JSONArray plugins = new JSONObject(server.pluginList()).getJSONArray("plugins");
			JSONArray reversed = new JSONArray();
			for (int i = plugins.length() - 1; i >= 0; i--) {
				reversed.put(plugins.get(i));
			}
			String list = new JSONObject().put("plugins", reversed).toString();
			server.handle("/mfr/plugins/", (request, exchange) -> StandInServer.send(exchange, 200, "application/json", list));
		}
	}

	@Test
	public void reversedListShowsTheHomeGridInListIndexOrder() {
		List<String> grid = new ArrayList<>(visibleTexts());
		grid.retainAll(List.of("Om appen", "Inställningar", "Webb", "Karta", "Tjänstelista"));
		assertEquals(List.of("Om appen", "Inställningar", "Webb", "Karta", "Tjänstelista"), grid);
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
