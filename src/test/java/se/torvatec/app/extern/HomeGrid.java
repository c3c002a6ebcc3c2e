package se.torvatec.app.extern;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/** The home grid shows a few plugins at a time: scrolls it until a label shows, then taps it. */
final class HomeGrid {
	private HomeGrid() {
	}

	static void open(MainTestBase test, String label) {
		GridView grid = grid(test.activity.getWindow().getDecorView());
		for (int i = 0; i < grid.getCount() && !test.visibleTexts().contains(label); i++) {
			grid.setSelection(i);
			MainTestBase.idle();
		}
		test.tapLabel(label);
	}

	private static GridView grid(View v) {
		if (v instanceof GridView) {
			return (GridView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = grid(((ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}
}
