package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Contacts: the server's list for the plugin's category; a tap calls, dials or mails, or asks which. */
public class ContactsTest extends MainTestBase {

	private Intent startedIntent() {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void theListShowsTheCategorysContactsAndATapCallsOrMails() {
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
		tapLabel("Kontakter");
		waitFor(() -> visibleTexts().contains("Anna Berg"));
		assertTrue(visibleTexts().containsAll(java.util.Arrays.asList("Kundtjänst", "Handläggare", "042-10 01 00", "Bo Ek", "Cilla Ås")));
		// other categories' contacts are left out
		assertTrue(!visibleTexts().contains("Stadsbiblioteket"));

		tapLabel("Anna Berg");
		Intent call = startedIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+4642100100", call.getData().toString());

		tapLabel("Bo Ek");
		Intent mail = startedIntent();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:bo.ek@kommun.example", mail.getData().toString());
	}

	@Test
	public void aContactWithSeveralMethodsAsksWhichAndWithoutThePermissionACallDials() {
		shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
		tapLabel("Kontakter");
		tapLabel("Cilla Ås");
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(visibleTexts(chooser.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Kontakta Cilla Ås", "Ring", "Skicka e-post")));
		android.widget.ListView list = ((android.app.AlertDialog) chooser).getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent dial = startedIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+4642100200", dial.getData().toString());
	}
}
