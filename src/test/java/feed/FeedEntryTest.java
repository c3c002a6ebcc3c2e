package feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Feed parsing (RSS 2.0, Atom, JSON and their dates) and feed ordering, on the stand-in server's feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedEntryTest {

    private static List<FeedEntry> parse(String file) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/data/news", file)), StandardCharsets.UTF_8);
        return FeedEntry.getLoader().parseList(data);
    }

    private static long utc(String iso) {
        return java.time.Instant.parse(iso).toEpochMilli();
    }

    @Test
    public void rssItemsGiveTextLinkAndDate() throws Exception {
        List<FeedEntry> entries = parse("rss.xml");
        assertEquals(4, entries.size());
        FeedEntry first = entries.get(0);
        assertEquals("Ny förskola öppnar", first.getTitle());
        // the description's markup and entities become display text
        assertEquals("Förskolan Solrosen öppnar i januari.", first.getContent());
        assertEquals("/web/index.html", first.getLink().toString());
        assertEquals(utc("2026-12-01T08:00:00Z"), first.getDate().getTime());
        // two-digit year without seconds
        assertEquals(utc("2026-12-04T10:00:00Z"), entries.get(2).getDate().getTime());
        // an item without a pubDate has no date
        assertNull(entries.get(3).getDate());
    }

    @Test
    public void atomEntriesTakeHrefSummaryAndRfc3339Dates() throws Exception {
        List<FeedEntry> entries = parse("atom.xml");
        assertEquals(2, entries.size());
        assertEquals("Kommunfullmäktige sammanträder", entries.get(0).getTitle());
        assertEquals("http://localhost/kalender/kf", entries.get(0).getLink().toString());
        assertEquals("Sammanträde i stadshuset.", entries.get(0).getContent());
        assertEquals(utc("2026-12-11T08:00:00Z"), entries.get(0).getDate().getTime());
        assertEquals(utc("2026-12-02T11:00:00Z"), entries.get(1).getDate().getTime());
    }

    @Test
    public void jsonEntriesPreferTheSnippetAndSkipBadDates() throws Exception {
        JSONObject feed = new JSONObject("{\"responseData\":{\"feed\":{\"entries\":["
                + "{\"title\":\"A\",\"link\":\"http://x/a\",\"contentSnippet\":\"kort\",\"content\":\"lång\","
                + "\"publishedDate\":\"Tue, 01 Dec 2026 09:00:00 +0100\"},"
                + "{\"title\":\"B\",\"content\":\"bara innehåll\",\"publishedDate\":\"igår\"}]}}}");
        List<FeedEntry> entries = FeedEntry.getLoader().parseList(feed.toString());
        assertEquals(2, entries.size());
        assertEquals("kort", entries.get(0).getContent());
        assertEquals(utc("2026-12-01T08:00:00Z"), entries.get(0).getDate().getTime());
        assertEquals("bara innehåll", entries.get(1).getContent());
        assertNull(entries.get(1).getLink());
        assertNull(entries.get(1).getDate());
        // neither JSON nor XML: no entries
        assertTrue(FeedEntry.getLoader().parseList("not a feed").isEmpty());
    }

    private static FeedEntry entry(String title, long time) {
        FeedEntry e = new FeedEntry();
        e.setTitle(title);
        e.setDate(new Date(time));
        return e;
    }

    private static String titles(List<FeedEntry> list, FeedComparator order) {
        List<FeedEntry> sorted = new ArrayList<>(list);
        Collections.sort(sorted, order);
        StringBuilder b = new StringBuilder();
        for (FeedEntry e : sorted) b.append(e.getTitle());
        return b.toString();
    }

    @Test
    public void orderByDateTitleOrKeepTheFeedsOrder() {
        List<FeedEntry> list = new ArrayList<>();
        list.add(entry("b", 2000));
        list.add(entry("c", 1000));
        list.add(entry("a", 3000));
        // dates: newest first unless ascending is asked for
        assertEquals("abc", titles(list, new FeedComparator(FeedComparator.SortField.parse("pubdate"), FeedComparator.SortDirection.parse(null))));
        assertEquals("cba", titles(list, new FeedComparator(FeedComparator.SortField.PubDate, FeedComparator.SortDirection.parse("ascending"))));
        // titles: A to Z unless descending is asked for
        assertEquals("abc", titles(list, new FeedComparator(FeedComparator.SortField.parse("TITLE"), null)));
        assertEquals("cba", titles(list, new FeedComparator(FeedComparator.SortField.Title, FeedComparator.SortDirection.parse("descending"))));
        // an unknown field keeps the feed's order
        assertEquals("bca", titles(list, new FeedComparator(FeedComparator.SortField.parse("author"), null)));
        // an entry without a date or a title sorts after the others, either way
        list.add(new FeedEntry());
        assertEquals("abcnull", titles(list, new FeedComparator(FeedComparator.SortField.PubDate, null)));
        assertEquals("cbanull", titles(list, new FeedComparator(FeedComparator.SortField.PubDate, FeedComparator.SortDirection.Ascending)));
        assertEquals("cbanull", titles(list, new FeedComparator(FeedComparator.SortField.Title, FeedComparator.SortDirection.Descending)));
    }
}
