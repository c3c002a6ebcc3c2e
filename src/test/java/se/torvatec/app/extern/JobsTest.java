package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.server.StandInServer;

/** The job ads job: the list from the chosen source, the details of a tapped ad, switching source. */
public class JobsTest extends MainTestBase {

	@Test
	public void listsAdsShowsDetailsAndSwitchesSource() {
		tapLabel("Jobb");
		// the first source: newest first, relevance below 60 left out
		waitFor(() -> visibleTexts().contains("Lärare i matematik åk 7-9"));
		List<String> texts = visibleTexts();
		assertTrue(texts.toString(), texts.indexOf("Lärare i matematik åk 7-9") < texts.indexOf("Undersköterska till hemtjänsten"));
		assertFalse(texts.contains("Vaktmästare, sommarvikariat"));
		StandInServer.Received search = server.received("/jobs/search-kommun.json").get(0);
		assertEquals("application/json", search.header("Accept"));
		assertEquals("sv", search.header("Accept-language"));

		// the source picker switches to the second source: by occupation, A to Z
		tapLabel("Välj källa");
		tapLabel("Regionen");
		waitFor(() -> visibleTexts().contains("Busschaufför i linjetrafik"));
		texts = visibleTexts();
		assertTrue(texts.toString(), texts.indexOf("Busschaufför i linjetrafik") < texts.indexOf("Sjuksköterska till vårdcentralen"));
		assertFalse(texts.contains("Lärare i matematik åk 7-9"));

		// a tap shows the ad's details from the stand-in; the map button opens the visit address
		tapLabel("Busschaufför i linjetrafik");
		waitFor(() -> visibleTexts().contains("Vi söker en busschaufför till Regiontrafiken."));
		assertEquals(1, server.received("/af/v0/platsannonser/2002").size());
		assertTrue(visibleTexts().contains("jobb2002@kommun.example"));
		tapLabel("Visa karta");
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("Storgatan 2, Kommunby(Regiontrafiken)", map.getData().getQueryParameter("q"));
	}

	@Test
	public void switchesSourceWhileTheFirstStillLoads() {
		CountDownLatch switched = new CountDownLatch(1);
		server.handle("/jobs/search-kommun.json", (request, exchange) -> {
			try {
				switched.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			StandInServer.send(exchange, 200, "application/json",
					Files.readAllBytes(new File(server.dataDir(), "jobs/search-kommun.json").toPath()));
		});
		tapLabel("Jobb");
		waitFor(() -> !server.received("/jobs/search-kommun.json").isEmpty());
		try {
			tapLabel("Välj källa");
			tapLabel("Regionen");
		} finally {
			switched.countDown();
		}
		waitFor(() -> visibleTexts().contains("Busschaufför i linjetrafik"));
		assertFalse(visibleTexts().contains("Lärare i matematik åk 7-9"));
	}
}
