package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.torvatec.app.extern.MainTestBase;
import stubs.server.StandInServer;

/** The event store's limits: nothing is kept while disabled; a report is due at the maximum count or age. */
@RunWith(RobolectricTestRunner.class)
public class EventRepositoryTest {

	@Test
	public void storesWhileEnabledAndReportsOnlyAtTheMaximumCountOrAge() throws Exception {
		StandInServer server = new StandInServer(0).start();
		try {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString(MainTestBase.SERVER_PREF, server.baseUrl()).commit();
			// the store of this start, not one an earlier test's start left behind
			MainTestBase.forgetProcessSingletons();
			EventRepository events = EventRepository.open(RuntimeEnvironment.getApplication());
			events.clear();
			events.setMaxEventCount(3);
			events.setMaxEventAge(60_000);
			long now = System.currentTimeMillis();

			events.setEnabled(false);
			assertFalse(events.storeEvent("10", "start_plugin", "menu", "portrait", now, null));
			events.setEnabled(true);
			events.storeEvent("10", "start_plugin", "menu", "portrait", now, null);
			assertEquals(EventRepository.Listener.Result.NotDue, refresh(events));
			// an event older than the maximum age makes the report due, below the maximum count
			events.storeEvent("11", "start_plugin", "menu", "portrait", now - 120_000, null);
			assertEquals(EventRepository.Listener.Result.Synced, refresh(events));
			assertEquals(1, server.received("/mfr/statistics").size());
			assertEquals(0, events.getEvents().size());
		} finally {
			server.stop();
		}
	}

	private static EventRepository.Listener.Result refresh(EventRepository events) {
		List<EventRepository.Listener.Result> results = new ArrayList<>();
		events.refresh(results::add);
		long end = System.currentTimeMillis() + 10_000;
		while (results.isEmpty() && System.currentTimeMillis() < end) {
			MainTestBase.idle();
		}
		return results.isEmpty() ? null : results.get(0);
	}
}
