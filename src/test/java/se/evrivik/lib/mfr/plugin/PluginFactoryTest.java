package se.evrivik.lib.mfr.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.plugin.PluginInfo;
import se.evrivik.lib.menu.MfrApplication;

/** A list entry without a type name is dropped, an option without a name is skipped (no stalled list). */
@RunWith(RobolectricTestRunner.class)
public class PluginFactoryTest {

	private static JSONObject entry(String type, String options) throws JSONException {
		return new JSONObject("{\"Plugin\": {\"id\": \"2\", \"title\": \"Om appen\", \"initial_favorite\": 1, \"locked_favorite\": 0,"
				+ " \"home_screen\": 0, \"start_screen\": 0, \"appearance\": 1}, \"Plugintype\": " + type + ", \"Pluginvalue\": " + options + "}");
	}

	@Test
	public void aMissingNameDropsTheEntryOrSkipsTheOption() throws Exception {
		PluginFactory factory = MfrApplication.getInstance().getPluginManager();
		String about = "[{\"Pluginoption\": {}, \"value\": \"x\"}, {\"Pluginoption\": {\"name\": \"internal_app_id\"}, \"value\": \"About\"}]";
		try {
			factory.createPlugin(entry("{}", about));
			fail("an entry without a type name is dropped");
		} catch (JSONException expected) {
		}
		PluginInfo plugin = factory.createPlugin(entry("{\"name\": \"internal\"}", about));
		assertTrue(String.valueOf(plugin), plugin instanceof AboutPlugin);
		assertEquals("About", ((InternalPlugin) plugin).getInternalAppId());
	}
}
