package se.torvatec.app.extern;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.Supplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import app.support.ConnectivityMonitor;

import se.evrivik.lib.menu.ViewIds;

/** Through-Main tests of the sign-in plugins: opens a home-grid plugin scrolled out of sight, fills a login form. */
public abstract class AuthTestBase extends MainTestBase {

	/**
	 * Each test is a new start of the app, in one JVM: the connectivity monitor, made once per process
	 * (ConnectivityMonitor.init throws the second time), is dropped so the next start makes its own.
	 */
	@BeforeClass
	@AfterClass
	public static void forgetConnectivityMonitor() throws Exception {
		Field instance = ConnectivityMonitor.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void newProcessNext() throws Exception {
		forgetConnectivityMonitor();
	}

	/** A touch screen, as on a phone: no view takes focus unasked. */
	@Override
	protected void beforeLaunch() throws Exception {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** Scrolls the home grid until a tile with the label shows, then taps it. */
	protected void openFromGrid(String label) {
		waitFor(() -> grid(activity.getWindow().getDecorView()) != null);
		AdapterView<?> grid = grid(activity.getWindow().getDecorView());
		for (int i = 0; i < grid.getCount() && !visibleTexts().contains(label); i++) {
			grid.setSelection(i);
			idle();
		}
		tapLabel(label);
	}

	private static AdapterView<?> grid(View v) {
		if (v.isShown() && v instanceof AdapterView && ((AdapterView<?>) v).getCount() > 10) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = grid(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the item with the label in the plugin's own screen (the side menu may show the same label). */
	protected void tapInScreen(String label) {
		tap(() -> activity.findViewById(ViewIds.main_container), label);
	}

	/** Taps the side menu's row with the label (a row handles its own clicks). */
	protected void tapInMenu(String label) {
		tap(() -> activity.getWindow().getDecorView(), label);
	}

	/** Taps the shown text under the view: the first clickable view up from it, or its row as a list item. */
	private void tap(Supplier<View> root, String label) {
		waitFor(() -> find(root.get(), label) != null);
		View view = find(root.get(), label);
		for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
		}
		idle();
	}

	private static View find(View root, String label) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && ((TextView) v).getText().toString().equals(label)) {
				return v;
			}
		}
		return null;
	}

	/** Fills the shown login form (user name, password, "remember me") and taps its login button. */
	protected void signIn(String user, String password, boolean remember) {
		waitFor(() -> activity.findViewById(ViewIds.username) != null && activity.findViewById(ViewIds.username).isShown());
		((EditText) activity.findViewById(ViewIds.username)).setText(user);
		((EditText) activity.findViewById(ViewIds.password)).setText(password);
		((CheckBox) activity.findViewById(ViewIds.remember_credentials)).setChecked(remember);
		tapInScreen("Logga in");
	}
}
