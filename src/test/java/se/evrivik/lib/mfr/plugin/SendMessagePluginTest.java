package se.evrivik.lib.mfr.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendMessagePluginTest {

	@Test
	public void newParamsDropTheValidationsOfTheOld() {
		SendMessagePlugin plugin = new SendMessagePlugin();
		plugin.setParams("{\"validations\":{\"location_required\":\"Välj plats\"}}");
		assertEquals("Välj plats", plugin.getValidations().get("location_required"));
		plugin.setParams("{\"hint\":\"Skriv\"}");
		assertNull(plugin.getValidations());
	}
}
