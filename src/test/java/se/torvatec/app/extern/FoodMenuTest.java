package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import app.school.IdRes;
import stubs.server.StandInServer;

/** The food menus: a school's and a care home's week menu, picked by province, district and name or nearby. */
public class FoodMenuTest extends MainTestBase {

	private static final TimeZone STOCKHOLM = TimeZone.getTimeZone("Europe/Stockholm");

	@Rule
	public TestName name = new TestName();

	private boolean shows(String text) {
		return visibleTexts().contains(text);
	}

	/** The menu rows of the week: the week day shown on each, and whether its today marker shows. */
	private List<String> days() {
		ListView list = activity.findViewById(IdRes.dayList);
		List<String> rows = new ArrayList<>();
		for (int position = 0; position < list.getCount(); position++) {
			list.setSelection(position);
			idle();
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			String day = ((TextView) row.findViewById(IdRes.weekDay)).getText().toString();
			rows.add(row.findViewById(IdRes.todayMarker).getVisibility() == View.VISIBLE ? day + " (i dag)" : day);
		}
		return rows;
	}

	private static String todayName() {
		String[] names = {"Söndag", "Måndag", "Tisdag", "Onsdag", "Torsdag", "Fredag", "Lördag"};
		return names[Calendar.getInstance(STOCKHOLM).get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** The device's last known GPS position: in Byn, near one school only. */
	static void placeTheDeviceInByn() {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location byn = new Location(LocationManager.GPS_PROVIDER);
		byn.setLatitude(56.2001);
		byn.setLongitude(12.9002);
		byn.setAccuracy(20);
		byn.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, byn);
	}

	@Test
	public void picksASchoolByProvinceAndDistrictAndShowsItsWeek() {
		tapLabel("Skolmat");
		waitFor(() -> shows("Ingen skola vald"));
		tapLabel("Välj skola");
		tapLabel("Välj en annan skola");
		waitFor(() -> shows("Byn"));
		tapLabel("Staden");
		waitFor(() -> shows("Söder"));
		tapLabel("Norr");
		waitFor(() -> shows("Björkskolan"));
		tapLabel("Norra skolan");

		waitFor(() -> shows("Köttbullar med potatis och lingon"));
		assertTrue(visibleTexts().toString(), shows("Norra skolan") && !shows("Ingen skola vald"));
		StandInServer.Received menu = server.received("/food/school/101/").get(0);
		assertEquals("fmt=json&v=2", menu.query);
		assertEquals("application/json", menu.header("Accept"));
		assertTrue(menu.header("User-Agent"), menu.header("User-Agent").endsWith("; gzip"));
		// the whole week, today marked
		List<String> days = days();
		assertEquals(7, days.size());
		assertTrue(days.toString(), days.contains(todayName() + " (i dag)"));
	}

	@Test
	public void careHomesAreOfferedAsTheParamsFilterThem() {
		tapLabel("Omsorgsmat");
		waitFor(() -> shows("Inget boende valt"));
		tapLabel("Välj skola");
		tapLabel("Välj en annan skola");
		// provinces ["Staden"], districts ["norr"], schools ["201", "203"]
		waitFor(() -> shows("Staden"));
		assertFalse(shows("Byn"));
		tapLabel("Staden");
		waitFor(() -> shows("Norr"));
		tapLabel("Norr");
		waitFor(() -> shows("Solgården"));
		assertFalse(visibleTexts().toString(), shows("Ekbacken"));
		tapLabel("Solgården");

		waitFor(() -> shows("Kalops med rödbetor"));
		assertEquals(1, server.received("/food/care/201/").size());
	}

	@Test
	public void schoolsCloseByOpenByThemselvesWhenOnlyOneIsNear() {
		// the location was allowed before: the permission is answered at once, without a dialog
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		placeTheDeviceInByn();

		tapLabel("Skolmat");
		tapLabel("Välj skola");
		tapLabel("Skolor i närheten");

		// one school within reach: the nearby list's only province, district and school open by themselves
		waitFor(() -> shows("Kålpudding"));
		StandInServer.Received nearby = server.received("/food/school/").get(0);
		assertEquals("lat=56.2001&lng=12.9002&fmt=json&v=2", nearby.query);
	}

	@Override
	protected void beforeLaunch() {
		if (!"onlyTheDateOfTodayIsMarked".equals(name.getMethodName())) {
			return;
		}
		// a kept choice, and a menu with today and the same day of last year
		app.school.School.storeSelectedId(app(), "Skolmat", "101");
		Calendar today = Calendar.getInstance(STOCKHOLM);
		Calendar lastYear = (Calendar) today.clone();
		lastYear.add(Calendar.YEAR, -1);
		lastYear.set(Calendar.DAY_OF_YEAR, today.get(Calendar.DAY_OF_YEAR));
		String body = String.format(Locale.ROOT, "{\"weeks\":[{\"week\":1,\"days\":["
				+ "{\"date\":\"%1$tY-%1$tm-%1$td\",\"week_day\":0,\"items\":[\"Förra året\"]},"
				+ "{\"date\":\"%2$tY-%2$tm-%2$td\",\"week_day\":1,\"items\":[\"I dag\"]}]}]}", lastYear, today);
		server.handle("/food/school/101/", (request, exchange) -> StandInServer.send(exchange, 200, "application/json", body));
	}

	@Test
	public void onlyTheDateOfTodayIsMarked() {
		tapLabel("Skolmat");
		waitFor(() -> shows("I dag"));
		assertEquals("[Måndag, Tisdag (i dag)]", days().toString());
	}
}
