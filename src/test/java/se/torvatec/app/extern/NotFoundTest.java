package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/** A listed entry whose resource the server lacks (404): the job ad, the school menu and the survey show their own not-found state. */
public class NotFoundTest extends MainTestBase {

	private void notFound(String path) {
		server.handle(path, (request, exchange) -> StandInServer.send(exchange, 404, "text/plain", "not found"));
	}

	private void backHome() {
		for (int i = 0; i < 3 && !visibleTexts().contains("Om appen"); i++) {
			activity.onBackPressed();
			idle();
		}
	}

	@Test
	public void aMissingAdMenuAndSurveyShowTheirOwnNotFoundState() {
		notFound("/af/v0/platsannonser/1002");
		notFound("/food/school/101/");
		notFound("/esmaker/k-4711/p-kommun/surveys/101");

		tapLabel("Jobb");
		tapLabel("Lärare i matematik åk 7-9");
		waitFor(() -> visibleTexts().contains("Annonsen hittades inte"));
		backHome();

		app.school.School.storeSelectedId(app(), "Skolmat", "101");
		tapLabel("Skolmat");
		waitFor(() -> visibleTexts().contains("Ingen meny"));
		assertEquals(1, server.received("/food/school/101/").size());
		backHome();

		tapLabel("Enkäter");
		tapLabel("Biblioteksenkäten");
		waitFor(() -> "Enkäten kunde inte hämtas".equals(ShadowToast.getTextOfLatestToast()));
		// back on the publication list
		waitFor(() -> visibleTexts().contains("Parkenkäten"));
	}
}
