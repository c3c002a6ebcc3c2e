package se.torvatec.app.extern;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.function.Supplier;

import se.evrivik.lib.menu.ViewIds;

/** Through-Main tests of the sign-in plugins: taps in the plugin's screen or the side menu, fills a login form. */
public abstract class AuthTestBase extends MainTestBase {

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


	/** Fills the shown login form (user name, password, "remember me") and taps its login button. */
	protected void signIn(String user, String password, boolean remember) {
		waitFor(() -> activity.findViewById(ViewIds.username) != null && activity.findViewById(ViewIds.username).isShown());
		View form = (View) activity.findViewById(ViewIds.username).getParent();
		((EditText) form.findViewById(ViewIds.username)).setText(user);
		((EditText) form.findViewById(ViewIds.password)).setText(password);
		((CheckBox) form.findViewById(ViewIds.remember_credentials)).setChecked(remember);
		form.findViewById(ViewIds.login_button).performClick();
		idle();
	}
}
