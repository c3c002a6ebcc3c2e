package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import se.evrivik.lib.menu.ViewIds;
import stubs.server.MessagingEndpoints;

/** The send-message rules: help per show_when, an empty message, a required location, required contact fields. */
public class SendMessageRulesTest extends MainTestBase {

	private List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? java.util.Collections.emptyList() : visibleTexts(dialog.getWindow().getDecorView());
	}

	private void openAndWrite(String message) {
		tapLabel("Felanmälan");
		waitFor(() -> activity.findViewById(ViewIds.messageInput) != null);
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		((EditText) activity.findViewById(ViewIds.messageInput)).setText(message);
	}

	@Test
	public void theHelpShowsOnTheFirstOpenOnly() {
		tapLabel("Felanmälan");
		waitFor(() -> dialogTexts().contains("Skriv vad som är fel och var."));
		ShadowDialog.getLatestDialog().dismiss();
		activity.onBackPressed();
		idle();
		ShadowDialog.reset();
		tapLabel("Felanmälan");
		waitFor(() -> activity.findViewById(ViewIds.messageInput) != null);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anEmptyMessageOrOneWithoutTheRequiredLocationIsNotSent() {
		openAndWrite("");
		tapLabel("Nästa");
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Skriv ett meddelande först."));
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) activity.findViewById(ViewIds.messageInput)).setText("Trasig lampa");
		tapLabel("Nästa");
		assertTrue(dialogTexts().toString(), dialogTexts().contains("Välj platsen på kartan."));
		assertFalse(visibleTexts().contains("Kontaktuppgifter"));
		assertTrue(server.received("/mfr/message").isEmpty());
	}
}
