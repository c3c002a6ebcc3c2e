package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import se.evrivik.lib.menu.ViewIds;

/** Internal messages: the list from the server, a message opened and read, the home message box and unread badge. */
public class InternalMessagesTest extends MainTestBase {

	@Test
	public void theListShowsTheServersMessagesAndAnOpenedOneIsRead() {
		waitFor(() -> visibleTexts().contains("3"));
		tapLabel("Meddelanden");
		waitFor(() -> visibleTexts().contains("Kontakta oss"));
		assertTrue(visibleTexts().containsAll(java.util.Arrays.asList("Vattenavstängning", "Julmarknad")));

		tapLabel("Julmarknad");
		waitFor(() -> visibleTexts().contains("Välkommen till julmarknaden på torget."));
		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		idle();
		assertTrue(visibleTexts().toString(), visibleTexts().contains("2"));
		assertFalse(visibleTexts().contains("3"));
	}

	@Test
	public void theMessageBoxShowsTheHighPriorityUnreadMessageAndClosingMarksItAlerted() {
		// only the high-priority message is in the box
		waitFor(() -> visibleTexts().contains("Vattnet stängs av på Storgatan i morgon 8-12."));
		assertFalse(visibleTexts().contains("Välkommen till julmarknaden på torget."));
		tapLabel("×");
		waitFor(() -> !visibleTexts().contains("Vattenavstängning"));
		// alerted, not read: the box stays closed, the badge still counts it
		controller.pause().stop().destroy();
		controller = org.robolectric.Robolectric.buildActivity(Main.class, launchIntent().setClassName(app(), MAIN)).setup();
		activity = controller.get();
		waitFor(() -> visibleTexts().contains("3"));
		assertFalse(visibleTexts().contains("Vattenavstängning"));
	}

	@Test
	public void aTappedBoxOpensTheMessageAndAPluginMessageOpensThePlugin() {
		// the box takes a tap as a touch gesture, once it shows the message
		waitFor(() -> visibleTexts().contains("Vattenavstängning"));
		View box = activity.findViewById(ViewIds.msg_box);
		long now = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		waitFor(() -> visibleTexts().contains("Meddelanden") && visibleTexts().contains("Vattenavstängning"));
		assertFalse(visibleTexts().contains("×"));
		activity.onBackPressed();
		idle();
		tapLabel("Meddelanden");
		tapLabel("Kontakta oss");
		waitFor(() -> visibleTexts().contains("Kundtjänst"));
	}
}
