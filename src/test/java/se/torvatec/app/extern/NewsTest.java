package se.torvatec.app.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;

import se.evrivik.lib.menu.ViewIds;
import stubs.server.StandInServer;

/** RSS news: the first feed's rows newest first, the feed picker switches feeds (kept), a row opens the article. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1600dp")
public class NewsTest extends MainTestBase {

	private int indexOf(String text) {
		return visibleTexts().indexOf(text);
	}

	@Test
	public void newsShowsTheFeedSwitchesFeedsAndOpensAnArticle() {
		tapLabel("Nyheter");
		waitFor(() -> visibleTexts().contains("Ny förskola öppnar"));
		assertTrue(server.received("/news/rss.xml").size() > 0);
		// pubdate, descending
		assertTrue(indexOf("Vägarbete på Storgatan") < indexOf("Julmarknad på torget"));
		assertTrue(indexOf("Julmarknad på torget") < indexOf("Ny förskola öppnar"));
		// an item without a date comes last
		assertTrue(indexOf("Ny förskola öppnar") < indexOf("Loppis i Folkets park"));

		tapLabel("Flöden");
		tapLabel("Kalender");
		waitFor(() -> visibleTexts().contains("Kommunfullmäktige sammanträder"));
		assertTrue(server.received("/news/atom.xml").size() > 0);
		// title, ascending
		assertTrue(indexOf("Biblioteket har nya öppettider") < indexOf("Kommunfullmäktige sammanträder"));
		assertEquals("Kalender", ((android.widget.TextView) activity.findViewById(ViewIds.feed_title)).getText().toString());

		tapLabel("Kommunfullmäktige sammanträder");
		waitFor(() -> activity.findViewById(ViewIds.webView) != null);
		WebView article = activity.findViewById(ViewIds.webView);
		assertEquals("http://localhost/kalender/kf", shadowOf(article).getLastLoadedUrl());

		// the chosen feed is kept for the next visit
		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		idle();
		tapLabel("Nyheter");
		waitFor(() -> visibleTexts().contains("Kommunfullmäktige sammanträder"));
	}

	@Test
	public void aNewestItemWithoutALinkSurvivesRecreatingTheNewsScreen() {
		StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Kommunen</title>"
				+ "<item><title>Driftstörning i vattennätet</title><pubDate>2026-12-14 08:00:00</pubDate></item>");
		for (int day = 30; day >= 1; day--) {
			feed.append(String.format("<item><title>Nyhet %d november</title><link>http://localhost/news/%d</link>"
					+ "<pubDate>2026-11-%02d 09:00:00</pubDate></item>", day, day, day));
		}
		server.handle("/news/rss.xml", (request, exchange) ->
				StandInServer.send(exchange, 200, "application/xml; charset=utf-8", feed + "</channel></rss>"));
		tapLabel("Nyheter");
		waitFor(() -> visibleTexts().contains("Driftstörning i vattennätet"));

		controller.recreate();
		activity = controller.get();
		waitFor(() -> visibleTexts().contains("Driftstörning i vattennätet"));
		assertTrue(visibleTexts().contains("Nyhet 30 november"));

		// scrolled down, the top row has a link and a row above it has none
		ListView list = activity.findViewById(ViewIds.news_list);
		list.setSelection(10);
		idle();
		assertEquals(10, list.getFirstVisiblePosition());
		controller.recreate();
		activity = controller.get();
		waitFor(() -> visibleTexts().contains("Nyhet 21 november"));
		assertEquals(10, ((ListView) activity.findViewById(ViewIds.news_list)).getFirstVisiblePosition());
	}
}
