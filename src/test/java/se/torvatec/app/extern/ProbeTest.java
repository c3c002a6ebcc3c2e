package se.torvatec.app.extern;

import org.junit.Test;

public class ProbeTest extends MainTestBase {
	void tapPrint(String t) {
		try {
			tapLabel(t);
			System.out.println("AFTER " + t + ": " + visibleTexts());
		} catch (Throwable e) {
			System.out.println("FAIL " + t + ": " + e);
		}
	}
	void clickUp(String text) {
		android.view.View v = findText(activity.getWindow().getDecorView(), text);
		while (v != null && !v.isClickable()) v = (android.view.View) v.getParent();
		System.out.println("clicking " + v);
		v.performClick();
		idle();
	}
	static android.view.View findText(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup) { android.view.ViewGroup g = (android.view.ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) { android.view.View f = findText(g.getChildAt(i), text); if (f != null) return f; } }
		return null;
	}
	static void collectId(android.view.View v, int id, java.util.List<android.view.View> out) {
		if (v.getId() == id) out.add(v);
		if (v instanceof android.view.ViewGroup) { android.view.ViewGroup g = (android.view.ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) collectId(g.getChildAt(i), id, out); }
	}
	@Test
	public void probe() {
		org.robolectric.shadows.ShadowLog.stream = System.out; System.out.println("HOME: " + visibleTexts());
		String[] taps = System.getenv("TAPS").split(",");
		for (String t : taps) {
			if (t.equals("BACK")) { activity.onBackPressed(); idle(); System.out.println("AFTER BACK: " + visibleTexts()); continue; }
			if (t.startsWith("ID:")) { android.view.View v = null; for (String n : new String[]{"se.torvatec.app.extern"}) { int id = activity.getResources().getIdentifier(t.substring(3), "id", n); java.util.List<android.view.View> all = new java.util.ArrayList<>(); collectId(activity.getWindow().getDecorView(), id, all); System.out.println("found " + all.size()); for (android.view.View x : all) if (x.isShown()) v = x; }
				if (v != null) { v.performClick(); idle(); }
				System.out.println("AFTER " + t + ": " + visibleTexts());
				android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog(); if (d != null && d.isShowing()) System.out.println("DIALOG: " + visibleTexts(d.getWindow().getDecorView()));
				continue; }
			if (t.startsWith("MENU:")) { clickUp(t.substring(5)); System.out.println("AFTER " + t + ": " + visibleTexts()); continue; }
			tapPrint(t);
		}
	}
}
