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

	/** The frames of the widget layout, in order. */
	private java.util.List<android.view.View> frames() {
		android.view.ViewGroup container = activity.findViewById(ViewIds.widget_container);
		java.util.List<android.view.View> frames = new java.util.ArrayList<>();
		for (int i = 0; i < container.getChildCount(); i++) {
			frames.add(container.getChildAt(i));
		}
		return frames;
	}

	@Test
	public void aTapOnAnEdgeHidesTheNeighboursAndBackShowsThemAgain() {
		tapLabel("Widgets");
		waitFor(() -> visibleTexts().contains("Ny förskola öppnar") && visibleTexts().contains("Kommunens app."));
		android.view.View news = frames().get(0);
		// the news widget (important) grows at its bottom edge; Om appen (no weight) has no edge
		android.view.View edge = news.findViewById(ViewIds.expandBottom);
		assertEquals(android.view.View.VISIBLE, edge.getVisibility());
		assertEquals(android.view.View.GONE, frames().get(2).findViewById(ViewIds.expandBottom).getVisibility());
		float x = edge.getLeft() + edge.getWidth() / 2f;
		float y = edge.getTop() + edge.getHeight() / 2f;
		news.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		news.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		idle();
		waitFor(() -> frames().get(1).getVisibility() == android.view.View.GONE);
		assertFalse(visibleTexts().contains("Tjänster"));

		activity.onBackPressed();
		idle();
		waitFor(() -> frames().get(1).getVisibility() == android.view.View.VISIBLE);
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
