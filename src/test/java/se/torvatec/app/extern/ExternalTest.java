package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** External plugins: the first of native_url / url that an app handles is started; none: the launch-failed toast. */
public class ExternalTest extends MainTestBase {

	private Intent nextStarted() {
		Intent i = shadowOf(activity).getNextStartedActivity();
		while (i != null && i.getAction() != null && i.getAction().endsWith("REQUEST_PERMISSIONS")) {
			i = shadowOf(activity).getNextStartedActivity();
		}
		return i;
	}

	@Test
	public void theNativeAppIsStartedFirst() {
		tapLabel("Karta");
		Intent map = nextStarted();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:56.05,12.70", map.getDataString());
		assertEquals("5", map.getStringExtra("se.evrivik.lib.mfr.PluginId"));
	}

	@Test
	public void withoutTheNativeAppTheUrlOpensElseAToast() {
		shadowOf(app()).checkActivities(true);
		android.content.ComponentName browser = new android.content.ComponentName("org.browser", "org.browser.Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser,
				new android.content.IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT); }});
		tapLabel("Karta");
		assertEquals("https://example.org/karta", nextStarted().getDataString());

		shadowOf(app().getPackageManager()).clearIntentFilterForActivity(browser);
		tapLabel("Karta");
		assertEquals(null, nextStarted());
		assertEquals(app().getString(se.evrivik.lib.menu.StringIds.plugin_launch_failed), ShadowToast.getTextOfLatestToast());
	}
}
