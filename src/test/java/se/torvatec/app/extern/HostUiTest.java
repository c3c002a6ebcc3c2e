package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.analytics.EventRepository;
import app.data.LoadCallback;
import app.plugin.PluginInfo;
import se.evrivik.lib.menu.DimenIds2;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.torvatec.app.extern.R;
import stubs.server.HostUiEndpoints;
import stubs.server.StandInServer;

/** The host UI through Main: home and menu plugins, navigation, settings, about, server switch, statistics. */
public class HostUiTest extends MainTestBase {

	/** The labels of the plugins a shown list or grid holds (its adapter, not only the rows laid out). */
	List<String> listed() {
		List<String> labels = new ArrayList<>();
		collectListed(activity.getWindow().getDecorView(), labels);
		return labels;
	}

	private static void collectListed(View v, List<String> labels) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
			AbsListView list = (AbsListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (list.getAdapter().getItem(i) instanceof PluginInfo) {
					labels.add(((PluginInfo) list.getAdapter().getItem(i)).getIconLabel());
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectListed(((ViewGroup) v).getChildAt(i), labels);
			}
		}
	}

	/** A side-menu entry is a clickable row of its own (SideMenu.MenuElement), not a list item. */
	void tapMenuEntry(String text) {
		waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
		View v = find(activity.getWindow().getDecorView(), text);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		idle();
		// the menu closes 100 ms after the tap
		ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
	}

	/** The shown view with the id (the last one, the top screen's). */
	View shown(int id) {
		List<View> views = new ArrayList<>();
		collectId(activity.getWindow().getDecorView(), id, views);
		View last = null;
		for (View v : views) {
			if (v.isShown()) {
				last = v;
			}
		}
		assertNotNull("no shown view " + activity.getResources().getResourceEntryName(id), last);
		return last;
	}

	private static void collectId(View v, int id, List<View> out) {
		if (v.getId() == id) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectId(((ViewGroup) v).getChildAt(i), id, out);
			}
		}
	}

	static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? new ArrayList<>() : visibleTexts(dialog.getWindow().getDecorView());
	}

	@Test
	public void homeAndMenuPlugins() {
		// the grid lists the home-screen plugins that are favourites: "Tipsa oss" starts as no favourite
		assertTrue(listed().toString(), listed().contains("Om appen"));
		assertFalse(listed().toString(), listed().contains("Tipsa oss"));

		// PickFavorites (side menu): search, then tap the row to make it a favourite
		tapMenuEntry("Välj favoriter");
		((EditText) shown(R.id.search_field)).setText("tipsa");
		idle();
		assertEquals(List.of("Tipsa oss"), listed());
		tapLabel("Tipsa oss");
		activity.onBackPressed();
		idle();
		waitFor(() -> listed().contains("Tipsa oss"));
		assertEquals("Favorite", MfrApplication.getInstance().getPreferences().getString("se.evrivik.lib.mfr.1.FavState.20", null));

		// PluginList: its category only, with the info dialog; PluginBgList: background images from the server
		tapLabel("Tjänstelista");
		waitFor(() -> listed().contains("Sophämtning"));
		assertEquals(List.of("Sophämtning", "Parkering"), listed());
		// its params turn the icon backgrounds off and leave the icons on
		View row = find(activity.getWindow().getDecorView(), "Sophämtning");
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		assertEquals(View.VISIBLE, row.findViewById(ViewIds.icon_image).getVisibility());
		assertEquals(View.GONE, row.findViewById(ViewIds.icon_background).getVisibility());
		shown(R.id.info_button).performClick();
		idle();
		assertEquals(List.of("Parkering", "Ansök om tillstånd", "OK"), dialogTexts());
		ShadowDialog.getLatestDialog().dismiss();
		activity.onBackPressed();
		idle();
		tapLabel("Utflyktsmål");
		waitFor(() -> listed().contains("Badplatser"));
		waitFor(() -> !server.received("/images/beach.png").isEmpty());

		// PluginSettingsList lists the configurable menus; a tap opens that menu's favourites editor, where a
		// locked entry cannot be unticked
		activity.onBackPressed();
		idle();
		tapMenuEntry("Anpassa menyer");
		tapLabel("Mina tjänster");
		waitFor(() -> listed().contains("Sophämtning"));
		tapLabel("Sophämtning");
		tapLabel("Parkering");
		assertEquals("Discarded", MfrApplication.getInstance().getPreferences().getString("se.evrivik.lib.mfr.19.FavState.16", null));
		assertEquals(null, MfrApplication.getInstance().getPreferences().getString("se.evrivik.lib.mfr.19.FavState.17", null));
	}

	@Test
	public void serverSwitch() {
		tapMenuEntry("Byt kommun");
		// the new company's list: its start-screen plugin opens over its home, the Grid (no plugin is flagged home)
		waitFor(() -> visibleTexts().contains("Kommunens app."));
		assertFalse(server.received("/mfr/plugins/" + HostUiEndpoints.OTHER_COMPANY).isEmpty());
		activity.onBackPressed();
		idle();
		waitFor(() -> listed().equals(List.of("Om grannkommunen")));
		// the events still pending went to the old company's server first (no stall)
		assertFalse(server.received("/mfr/statistics").isEmpty());
		assertEquals(HostUiEndpoints.OTHER_COMPANY, MfrApplication.getInstance().getCompanyName());
		// no "launch failed" toast for the plugin that has no screen
		assertTrue(ShadowToast.getLatestToast() == null
				|| !app().getString(StringIds.plugin_launch_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The shown EditTexts, in layout order. */
	List<EditText> fields() {
		List<View> views = new ArrayList<>();
		collectType(activity.getWindow().getDecorView(), views);
		List<EditText> fields = new ArrayList<>();
		for (View v : views) {
			fields.add((EditText) v);
		}
		return fields;
	}

	private static void collectType(View v, List<View> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof EditText) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectType(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The image resource of the header's left icon. */
	int leftIcon() {
		return Shadows.shadowOf(((android.widget.ImageView) shown(R.id.actionBarLeftIcon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void navigation() {
		// a plugin opened from home: its title in the header, the left icon leads back
		tapLabel("Tjänstelista");
		waitFor(() -> listed().contains("Sophämtning"));
		assertTrue(visibleTexts().contains("Tjänstelista"));
		assertEquals(DimenIds2.home, leftIcon());
		// a special plugin (its favourites menu is on) has the right icon: its detail, one level deeper
		shown(R.id.actionBarRightIcon).performClick();
		idle();
		waitFor(() -> visibleTexts().contains(app().getString(StringIds.favoritesTitle)));
		assertEquals(DimenIds2.back, leftIcon());
		shown(R.id.actionBarLeftIcon).performClick();
		idle();
		waitFor(() -> !visibleTexts().contains(app().getString(StringIds.favoritesTitle)));
		shown(R.id.actionBarLeftIcon).performClick();
		idle();
		waitFor(() -> listed().contains("Om appen"));
		// the side menu: the header button opens it, a tap on an entry opens that plugin
		shown(R.id.menuButton).performClick();
		idle();
		assertTrue(MfrApplication.getInstance().getConnectionProvider(activity).isMenuVisible());
		tapMenuEntry("Kontakt");
		assertTrue(visibleTexts().contains("Vardagar 8-16"));
		// the back key pops the plugin: home again
		activity.onBackPressed();
		idle();
		waitFor(() -> listed().contains("Om appen"));
		assertFalse(visibleTexts().contains("Vardagar 8-16"));
	}

	@Test
	public void settings() {
		tapLabel("Inställningar");
		waitFor(() -> fields().size() == 6);
		// name, e-mail, phone, address, zip code, city; a bad e-mail address is refused on back
		fields().get(0).setText("Anna Andersson");
		fields().get(1).setText("anna-at-example");
		activity.onBackPressed();
		idle();
		assertTrue(dialogTexts().toString(), dialogTexts().toString().contains(app().getString(StringIds.FEEDBACK_EMAIL_INVALID)));
		ShadowDialog.getLatestDialog().dismiss();
		fields().get(1).setText("anna@example.org");
		activity.onBackPressed();
		idle();
		waitFor(() -> listed().contains("Om appen"));
		// saved, and shown again
		tapLabel("Inställningar");
		waitFor(() -> fields().size() == 6);
		assertEquals("Anna Andersson", fields().get(0).getText().toString());
		assertEquals("anna@example.org", fields().get(1).getText().toString());
	}

	@Test
	public void about() {
		tapLabel("Om appen");
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Kommunens app."));
		tapLabel("Server");
		String info = String.join("\n", dialogTexts());
		assertTrue(info, info.contains(server.baseUrl()) && info.contains(StandInServer.COMPANY));
		ShadowDialog.getLatestDialog().dismiss();
		activity.onBackPressed();
		idle();
		// the items of a plugin's params, with their link
		tapMenuEntry("Kontakt");
		assertTrue(visibleTexts().containsAll(List.of("Växeln", "Vardagar 8-16", "Kommunhuset, Storgatan 1")));
		// the item without a link ("Besök") has no button
		List<View> buttons = new ArrayList<>();
		collectId(activity.getWindow().getDecorView(), ViewIds.itemButton, buttons);
		buttons.removeIf(button -> !button.isShown());
		assertTrue(visibleTexts().contains("Storgatan 1, vardagar 9-15"));
		assertEquals(1, buttons.size());
		tapLabel("Ring växeln");
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("tel:0123456789"), started.getData());
	}

	@Test
	public void statistics() throws Exception {
		EventRepository events = MfrApplication.getInstance().getPrimaryCache();
		tapLabel("Tjänstelista");
		activity.onBackPressed();
		idle();
		shown(R.id.menuButton).performClick();
		idle();
		assertTrue(events.getEvents().size() >= 3);
		// the next list load reports the events once their count reaches the maximum (the Statistics plugin's
		// 100 here lowered to 3), then they are gone; the load is the forced one of a resume (a resume may
		// also queue the home's own load, which would take its place and read the cache)
		events.setMaxEventCount(3);
		MfrApplication.getInstance().fetchList(true, new LoadCallback<PluginInfo>() {
		});
		waitFor(() -> !server.received("/mfr/statistics").isEmpty());
		JSONArray sent = new JSONObject(server.received("/mfr/statistics").get(0).bodyText()).getJSONArray("events");
		assertTrue(sent.toString(), sent.toString().contains("\"plugin_id\":\"10\""));
		waitFor(() -> events.getEvents().isEmpty());
	}
}
