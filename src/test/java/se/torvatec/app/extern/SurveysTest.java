package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/** The surveys job: the publication list, a survey answered question by question, the answers submitted. */
public class SurveysTest extends MainTestBase {

	private static final String SUBMIT = "/esmaker/k-4711/p-kommun/answers";

	/** Taps the matrix cell "row, column" (its content description), as a user taps the cell. */
	private void cell(String description) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		View v = found.get(0);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		idle();
	}

	@Test
	public void answersEveryQuestionTypeAndSubmits() throws Exception {
		tapLabel("Enkäter");
		// tag 7 only, newest first
		waitFor(() -> visibleTexts().contains("Parkenkäten"));
		List<String> texts = visibleTexts();
		assertTrue(texts.toString(), texts.indexOf("Biblioteksenkäten") < texts.indexOf("Parkenkäten"));
		assertFalse(texts.contains("Personalenkäten"));

		tapLabel("Biblioteksenkäten");
		waitFor(() -> visibleTexts().contains("Tryck Nästa för att börja"));
		tapLabel("Nästa");
		// a required question left empty: the message shows and the survey stays
		tapLabel("Nästa");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Välj ett alternativ", shadowOf(error).getMessage().toString());
		error.dismiss();
		assertTrue(visibleTexts().contains("Hur ofta besöker du biblioteket?"));

		tapLabel("Varje vecka"); // page switch to page 2
		tapLabel("Nästa");
		tapLabel("Lånar böcker");
		tapLabel("Nästa");
		tapLabel("Filialen i Norrby");
		tapLabel("Nästa");
		// [text] is the earlier choice
		assertTrue(visibleTexts().contains("Hur nöjd är du med Filialen i Norrby?"));
		tapLabel("4");
		tapLabel("Nästa");
		((EditText) activity.findViewById(survey.R.id.input)).setText("42");
		tapLabel("Nästa");
		cell("Öppettider, Ganska");
		cell("Utbud, Mycket");
		cell("Utbud, Lite"); // single choice per row
		tapLabel("Nästa");
		cell("Vardagar, Kväll");
		cell("Helger, Förmiddag");
		tapLabel("Nästa");
		tapLabel("Nästa"); // the comment page
		assertTrue(visibleTexts().contains("Tryck Skicka för att skicka svaren"));
		tapLabel("Skicka");

		waitFor(() -> !server.received(SUBMIT).isEmpty());
		JSONObject body = new JSONObject(server.received(SUBMIT).get(0).bodyText());
		assertEquals(5101, body.getInt("PublicationId"));
		assertEquals("[{\"QuestionId\":1,\"AlternativeId\":11},{\"QuestionId\":2,\"AlternativeId\":21},"
				+ "{\"QuestionId\":3,\"AlternativeId\":32},{\"QuestionId\":4,\"AlternativeId\":44}]",
				body.getJSONArray("AnswerBasics").toString());
		assertEquals(4, body.getJSONArray("AnswerMatrices").length());
		assertTrue(body.getJSONArray("AnswerMatrices").toString().contains(
				"{\"QuestionId\":6,\"HorisontalAlternativeId\":63,\"VerticalAlternativeId\":62}"));
		assertEquals("42", body.getJSONArray("AnswerTexts").getJSONObject(0).getString("Data"));

		// success: a toast, back on the list, which shows it submitted
		waitFor(() -> "Tack! Svaren är skickade".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> visibleTexts().contains("Parkenkäten"));
		ArrayList<View> submitted = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(submitted, "Skickad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(1, submitted.size());
	}

	@Test
	public void anUnreadableSurveyAndAFailedSubmitToast() {
		// a body that is no survey
		server.handle("/esmaker/k-4711/p-kommun/surveys/101", (request, exchange) -> StandInServer.send(exchange, 200, "application/json", "{}"));
		server.handle(SUBMIT, (request, exchange) -> StandInServer.send(exchange, 503, "text/plain", "down"));
		tapLabel("Enkäter");
		tapLabel("Biblioteksenkäten");
		waitFor(() -> "Enkäten kunde inte hämtas".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> visibleTexts().contains("Parkenkäten"));

		tapLabel("Parkenkäten");
		waitFor(() -> visibleTexts().contains("Tryck Nästa för att börja"));
		tapLabel("Nästa");
		tapLabel("Ofta");
		tapLabel("Skicka");
		waitFor(() -> "Svaren kunde inte skickas".equals(ShadowToast.getTextOfLatestToast()));
		// the answers stay for another try
		assertTrue(visibleTexts().contains("Hur ofta är du i parken?"));
		assertEquals(1, server.received(SUBMIT).size());
	}
}
