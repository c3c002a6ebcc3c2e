package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import se.evrivik.lib.menu.ViewIds;

/** The widget home layouts: Widget (frames in a row/column), WidgetCarousel (pages), WidgetTab (tabs). */
@Config(qualifiers = "w400dp-h1600dp")
public class WidgetHomeTest extends MainTestBase {

	@Test
	public void widgetLayoutShowsEachPluginInItsFrameAndBackUndoes() {
		tapLabel("Widgets");
		waitFor(() -> visibleTexts().contains("Ny förskola öppnar") && visibleTexts().contains("Kommunens app."));
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Tjänster"));
		assertTrue(server.received("/web/index.html").size() + "", activity.findViewById(ViewIds.webView) != null);

		// a news row opens the article inside its frame; back returns to the list
		tapLabel("Ny förskola öppnar");
		waitFor(() -> !visibleTexts().contains("Julmarknad på torget"));
		assertTrue(visibleTexts().contains("Kommunens app."));
		activity.onBackPressed();
		idle();
		waitFor(() -> visibleTexts().contains("Julmarknad på torget"));
		assertTrue(visibleTexts().contains("Startsida med widgets"));
	}

	@Test
	public void carouselTurnsPagesAndBackTurnsBack() {
		tapLabel("Karusell");
		waitFor(() -> visibleTexts().contains("Ny förskola öppnar"));
		tapLabel("›");
		waitFor(() -> !visibleTexts().contains("Ny förskola öppnar"));
		assertTrue(visibleTexts().toString(), visibleTexts().contains("Tjänster"));
		activity.onBackPressed();
		idle();
		waitFor(() -> visibleTexts().contains("Ny förskola öppnar"));
		assertTrue(visibleTexts().contains("Karusell"));
	}

	@Test
	public void tabsShowEachPluginAndBackReturnsToThePreviousTab() {
		tapLabel("Flikar");
		waitFor(() -> visibleTexts().contains("Ny förskola öppnar"));
		// unselected tabs show their icon only: tap the third
		android.view.ViewGroup bar = activity.findViewById(ViewIds.tab_bar);
		assertEquals(3, bar.getChildCount());
		android.view.View third = bar.getChildAt(2);
		float x = third.getLeft() + third.getWidth() / 2f;
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, 5, 0));
		idle();
		waitFor(() -> visibleTexts().contains("Kommunens app."));
		assertFalse(visibleTexts().contains("Ny förskola öppnar"));
		activity.onBackPressed();
		idle();
		waitFor(() -> visibleTexts().contains("Ny förskola öppnar"));
		assertTrue(visibleTexts().contains("Flikar"));
	}
}
