package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowAlertDialog;

import app.categories.CategoryMapFragment;
import stubs.maps.StandInMap;
import stubs.server.StandInServer;

/** The place jobs: categories, a category's contents, the category map and business hours. */
public class PlacesTest extends MainTestBase {

	private static final String ADDRESS = "Bibliotekstorget 1, 252 21 Staden";

	/** The shown map screen, once Google Play services' map host (the stand-in) has handed it its map. */
	StandInMap mapReady() {
		List<CategoryMapFragment> shown = new ArrayList<>();
		waitFor(() -> {
			shown.clear();
			for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
				if (f instanceof CategoryMapFragment && f.isResumed()) {
					shown.add((CategoryMapFragment) f);
				}
			}
			return !shown.isEmpty();
		});
		StandInMap host = new StandInMap();
		shown.get(0).onMapReady(host.map);
		return host;
	}

	private boolean shows(String text) {
		return visibleTexts().contains(text);
	}

	@Test
	public void browsesTheTreeDownAndUpAndALeafOpensItsContents() {
		tapLabel("Hitta");
		waitFor(() -> shows("Idrott och fritid"));
		assertEquals("kommun", server.received("/mfr/categories/" + StandInServer.COMPANY).get(0).query.replace("category=", ""));

		tapLabel("Skola");
		waitFor(() -> shows("Gymnasium"));
		assertTrue(visibleTexts().toString(), shows("Grundskola") && !shows("Idrott och fritid"));

		activity.onBackPressed();
		waitFor(() -> shows("Idrott och fritid"));

		// a leaf fills the launch_uri with its name and label: the contents of that category
		tapLabel("Bibliotek & kultur");
		waitFor(() -> shows("Lånekort"));
		assertTrue(visibleTexts().toString(), shows("Bibliotek & kultur") && shows(ADDRESS));
	}

	@Test
	public void contentsShowFourSectionsCallAContactAndLinkToTheMap() {
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
		tapLabel("Biblioteket");
		waitFor(() -> shows(ADDRESS));
		List<String> texts = visibleTexts();
		// information, opening hours, contacts and locations of "bibliotek" only
		assertTrue(texts.toString(), texts.contains("Lånekort") && texts.contains("10–19")
				&& texts.contains("bibliotek@kommun.example") && texts.contains(ADDRESS));
		assertFalse(texts.toString(), texts.contains("Skolval") || texts.contains("Simhallens kassa"));

		// phone and mail: the chooser; its first entry calls
		tapLabel("bibliotek@kommun.example");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(0);
		idle();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+4640123450", call.getDataString());

		// the place opens the map of the category with that place selected
		tapLabel(ADDRESS);
		StandInMap map = mapReady();
		waitFor(() -> map.markers.size() == 1);
		assertTrue(map.markers.get(0).infoWindowShown);
		assertEquals("Bibliotek & kultur", map.markers.get(0).options.getTitle());
	}

	@Test
	public void mapShowsTheTreesPlacesAndAnInfoWindowOpensItsContents() {
		tapLabel("Karta över kommunen");
		// the places load before the map is ready; the markers wait for it
		waitFor(() -> !server.received("/mfr/locations/" + StandInServer.COMPANY).isEmpty());
		idle();
		StandInMap map = mapReady();
		waitFor(() -> map.markers.size() == 4);
		List<String> snippets = new ArrayList<>();
		for (StandInMap.Shown marker : map.markers) {
			snippets.add(marker.options.getSnippet());
		}
		assertTrue(snippets.toString(), snippets.contains("Simhallen, Badvägen 2") && snippets.contains("Norra skolan, Skolvägen 3"));
		assertTrue(map.camera().target.latitude > 56.03 && map.camera().target.latitude < 56.07);

		for (StandInMap.Shown marker : map.markers) {
			if (marker.options.getSnippet().startsWith("Simhallen")) {
				map.tapInfoWindow(marker);
			}
		}
		waitFor(() -> shows("Simhallens kassa"));
	}

	@Rule
	public TestName name = new TestName();

	@Override
	protected Intent launchIntent() {
		if (name.getMethodName().equals("confirmCallFromALaunchUriAsksBeforeCalling")) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("mfr://plugin?guid=place_contents&category_name=simhall&confirm_call=1"));
		}
		return super.launchIntent();
	}

	@Test
	public void confirmCallFromALaunchUriAsksBeforeCalling() {
		// the launch URI's query values are strings: confirm_call "1" is on
		waitFor(() -> shows("Simhallens kassa"));
		tapLabel("Simhallens kassa");
		// the confirm dialog of the contact, not a call
		waitFor(() -> {
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			return confirm != null && confirm.isShowing() && String.valueOf(shadowOf(confirm).getTitle()).contains("Simhallens kassa");
		});
	}

	@Test
	public void businessHoursShowFormattedRows() {
		tapLabel("Öppettider");
		waitFor(() -> shows("Måndag–fredag"));
		List<String> texts = visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Bibliotek & kultur", "10–19", "11:00–15:30", "Stängt 10–14")));
		assertFalse(texts.toString(), texts.contains("Alla dagar"));
	}
}
