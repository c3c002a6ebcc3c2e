package se.torvatec.app.extern;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.gms.PlayServices;
import stubs.server.StandInServer;

/**
 * Shared base of the tests that go "through Main" as a user would: starts the stand-in company server (a free
 * port unless {@link #serverPort()} says otherwise), points the server setting at it, launches Main and waits,
 * bounded, until the plugin list is shown. Offers tapLabel, visibleTexts and waitFor. Google Play services are
 * the stand-in's (stubs.gms.PlayServices), available unless a test's beforeLaunch says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServices.Availability.class, PlayServices.Installer.class})
public abstract class MainTestBase {
	/** The server preference (MfrConfigManager), unprefixed on a first run. */
	public static final String SERVER_PREF = "se.lib.evrivik.mfr.MfrConfig.ServerBaseUrl";
	/** The launcher activity. */
	public static final String MAIN = "se.torvatec.app.extern.Main";

	protected StandInServer server;
	protected ActivityController<? extends Activity> controller;
	protected Activity activity;

	/** The port of the stand-in server; 0 is a free one. */
	protected int serverPort() {
		return 0;
	}

	/** Hook before Main starts: change the server's data or stop it, set preferences. */
	protected void beforeLaunch() throws Exception {
	}

	/** The launch intent of Main; tests of deep links override it. */
	protected Intent launchIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * True once the start has settled: a plugin is shown, or the status text tells why not, and no shown list
	 * still waits for its items ("Laddar…").
	 */
	protected boolean started() {
		TextView status = activity.findViewById(se.evrivik.lib.menu.ViewIds.statusText);
		return (status.getVisibility() != View.VISIBLE
				|| !status.getText().toString().equals(app().getString(se.evrivik.lib.menu.StringIds.loadingPlugins)))
				&& !visibleTexts().contains(app().getString(se.evrivik.lib.menu.StringIds.LOADING));
	}

	/**
	 * Each test is a new start of the app, in one JVM: the singletons a process makes once (the
	 * connectivity monitor, whose init throws the second time; the request queue and the task queue
	 * on the last start's database; the push registration tasks, the statistics store and its reporters
	 * on the last start's Application; the data loaders of each data class, which may still be loading
	 * from the last start's server; the file provider's roots, in the last start's storage folders) are
	 * dropped after each test (the next test's Application is made before its @Before) so the next start
	 * makes its own.
	 */
	@BeforeClass
	public static void forgetProcessSingletons() throws Exception {
		for (String name : new String[] {"app.support.ConnectivityMonitor.instance",
				"app.transaction.TransactionManager.instance", "tasks.TaskQueue.instance",
				"se.evrivik.lib.menu.FcmRegistrationTask.instance", "se.evrivik.lib.menu.FcmUnregistrationTask.instance",
				"app.analytics.EventRepository.instance", "app.analytics.StopWatchHelper.instance",
				"app.analytics.StatsEvents.application", "app.analytics.StatsEvents.repository",
				"app.analytics.StatsEvents.display", "app.data.DataLoader.loaders", "androidx.core.content.FileProvider.sCache"}) {
			int dot = name.lastIndexOf('.');
			Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			field.setAccessible(true);
			if (field.get(null) instanceof java.util.Map) {
				((java.util.Map<?, ?>) field.get(null)).clear();
			} else {
				field.set(null, null);
			}
		}
	}

	@Before
	public void launchMain() throws Exception {
		// a touch screen, as on a phone: no view takes focus unasked
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		server = new StandInServer(serverPort()).start();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(SERVER_PREF, server.baseUrl()).commit();
		PlayServices.status = com.google.android.gms.common.ConnectionResult.SUCCESS;
		beforeLaunch();
		// the manifest's launcher activity (Main), looked up by name
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(MAIN);
		controller = Robolectric.buildActivity(main, launchIntent().setClassName(app(), MAIN)).setup();
		activity = controller.get();
		waitFor(this::started);
	}

	@After
	public void stopServer() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			server.stop();
		}
		forgetProcessSingletons();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and background tasks until the condition holds; fails after 30 s. */
	public void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30_000;
		while (true) {
			ShadowLooper.idleMainLooper();
			// background work runs on real threads (paused looper mode)
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; the screen shows " + (activity == null ? "nothing" : visibleTexts()));
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** The texts of the shown TextViews of Main's window, in layout order. */
	public List<String> visibleTexts() {
		return visibleTexts(activity.getWindow().getDecorView());
	}

	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<>();
		if (root != null) {
			collect(root, texts);
		}
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}

	/** Waits until a shown view has the text, then taps it (a list or grid item is tapped as an item). */
	public void tapLabel(String text) {
		// a list or grid that holds more items than it shows is scrolled on until the text is shown
		waitFor(() -> find(activity.getWindow().getDecorView(), text) != null || scrollLists(activity.getWindow().getDecorView()));
		View view = find(activity.getWindow().getDecorView(), text);
		View child = view;
		for (View parent = parentOf(view); parent != null; child = parent, parent = parentOf(parent)) {
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
		}
		for (View v = view; v != null; v = parentOf(v)) {
			if (v.isClickable()) {
				v.performClick();
				idle();
				return;
			}
		}
		view.performClick();
		idle();
	}

	/** Moves every shown list or grid on by one screen (around to its start at the end); always false. */
	private static boolean scrollLists(View v) {
		if (v instanceof AbsListView && v.isShown() && ((AbsListView) v).getCount() > 0) {
			AbsListView list = (AbsListView) v;
			list.setSelection((list.getLastVisiblePosition() + 1) % list.getCount());
		} else if (v instanceof ViewGroup && v.isShown()) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				scrollLists(((ViewGroup) v).getChildAt(i));
			}
		}
		return false;
	}

	private static View parentOf(View v) {
		return v.getParent() instanceof View ? (View) v.getParent() : null;
	}

	/** The shown TextView with the text under v, or null. */
	protected static View find(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets queued work run: the main looper, background tasks and a short pause for loopback HTTP. */
	public static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper();
			// background work runs on real threads (paused looper mode)
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
