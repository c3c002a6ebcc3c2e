/*
 * Holds one feed item's title, text, link and publication date, and builds such items from two
 * kinds of input. The JSON constructor reads one object from a response whose items sit under
 * responseData.feed.entries, while the nested FeedParser walks an RSS or Atom XML DOM and fills
 * entries through the setters. The shared loader from getLoader tries the JSON form first and
 * hands the same text to FeedParser when that fails. bindView then copies the fields into
 * whichever title, content and date TextViews a row view has.
 */
package feed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.evrivik.lib.menu.ViewIds;

import util.CsvCodec;

import app.log.Logger;
import app.support.JsonUtils;

import app.parse.JobParser;
import app.stream.StreamDataFactory;

/**
 * Value object for rss entries.
 */
public class FeedEntry {
    /**
     * Each of these fields may stay null when the source lacks it or a date fails to parse; the
     * getters return those nulls unchanged.
     */
    private String      content;
    private Date        date;
    private Uri         link;
    private String      title;
    /**
     * Locale.US keeps English day and month names parseable on devices set to other languages;
     * only the JSON constructor uses this four-digit-year pattern.
     */
    private static final SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    /**
     * Built on the first getLoader call and reused afterwards.
     */
    private static JobParser<FeedEntry> loader;

    public FeedEntry () { }

    public FeedEntry (JSONObject jsonObject) throws JSONException {
        setTitle(JsonUtils.getStringOrNull(jsonObject, "title"));
        String link = JsonUtils.getStringOrNull(jsonObject, "link");
        if (link != null) setLink(Uri.parse(link));
        // "contentSnippet" wins over "content"; if neither key is present the content stays null.
        String summary = JsonUtils.getStringOrNull(jsonObject, "contentSnippet");
        if (summary == null) summary = JsonUtils.getStringOrNull(jsonObject, "content");
        setContent(summary);
        String timestamp = JsonUtils.getStringOrNull(jsonObject, "publishedDate");
        if (timestamp != null) {
            try {
                // A date left null here is sorted after dated entries by FeedComparator.
                setDate(rfc822Format.parse(timestamp));
            } catch (ParseException e) {
                // do not set date if parsing fails
            }
        }
    }

    /**
     * Text content.
     */
    public String getContent () {
        return content;
    }

    /**
     * Entry link url.
     */
    public Uri getLink () {
        return link;
    }

    /**
     * Entry publication date.
     */
    public Date getDate () {
        return date;
    }

    /**
     * Entry title
     */
    public String getTitle () {
        return title;
    }

    /**
     * Create XML (RSS or Atom) feed parser.
     */
    public static StreamDataFactory<FeedEntry> createParser () {
        // Each call builds a new FeedParser, but all instances share its static date formats.
        return new FeedParser();
    }

    public static class FeedParser implements StreamDataFactory<FeedEntry> {
        /**
         * These shared formats are static and not thread-safe, so concurrent parse calls can
         * corrupt results.
         */
        // "yy" reads a four-digit year as it stands and puts a two-digit one near today; "yyyy" would
        // read "15" as the year 15.
        private static final SimpleDateFormat fullRfcFormat = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss z", Locale.US);
        private static final SimpleDateFormat shortYearRfcFormat = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss z", Locale.US);
        private static final SimpleDateFormat rfcNoSecondsFormat = new SimpleDateFormat("EEE, dd MMM yy HH:mm z", Locale.US);
        private static final SimpleDateFormat shortYearRfcNoSecondsFormat = new SimpleDateFormat("EEE, dd MMM yy HH:mm z", Locale.US);
        private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        private static final SimpleDateFormat plainFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        @Override
        public List<FeedEntry> parse (String data) throws IOException {
            // The outer catch turns every failure, including malformed XML and runtime errors,
            // into an IOException that carries the cause.
            try {
                List<FeedEntry> feedEntries = new ArrayList<FeedEntry>();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // do not resolve external entities of the downloaded feed
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // features not supported by this parser
                }
                // The whole string is built into an in-memory DOM before any entry is read.
                Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(data)));
                Element documentRoot = document.getDocumentElement();
                // Only direct children with an exact tag name are searched, so RSS is found as
                // root, then channel, then item.
                List<Element> channels = getChildElements(documentRoot, "channel");
                if (!channels.isEmpty()) { // parse RSS feed
                    for (Element channel : channels) {
                        for (Element item : getChildElements(channel, "item")) {
                            FeedEntry entry = parseItem(item);
                            feedEntries.add(entry);
                        }
                    }
                } else {
                    Logger.info("No RSS channel entries in data, trying Atom format.");
                    // Atom puts entry elements straight under the root element.
                    List<Element> entries = getChildElements(documentRoot, "entry");
                    if (!entries.isEmpty()) { // parse Atom feed
                        for (Element item : entries) {
                            FeedEntry entry = parseItem(item);
                            feedEntries.add(entry);
                        }
                    } else {
                        Logger.info("No XML Atom entries in data either, giving up.");
                    }
                }
                // Data with neither layout yields an empty list rather than an exception.
                return feedEntries;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * RSS names are tried before their Atom counterparts: description before summary for the
         * text, and pubDate before the Atom date elements.
         */
        private FeedEntry parseItem (Element item) {
            FeedEntry entry = new FeedEntry();
            String content = getElementText(item, "description");
            if (content == null) content = getElementText(item, "summary");
            entry.setContent(CsvCodec.decode(content));
            String link = getElementText(item, "link");
            // Atom links are empty elements such as <link href="..."/>, whose text is "", so
            // isEmpty catches both null and empty text and the href attribute of the first link
            // child is used instead.
            if (TextUtils.isEmpty(link)) {
                List<Element> linkElements = getChildElements(item, "link");
                if (!linkElements.isEmpty()) link = getElementText(linkElements.get(0), "href");
            }
            if (link != null) entry.setLink(Uri.parse(link));
            String timestamp = getElementText(item, "pubDate");
            // The Atom fallbacks run in the order updated, published, issued, modified, and the
            // first one present is used even if it later fails to parse.
            if (timestamp == null) {
                timestamp = getElementText(item, "updated");
                if (timestamp == null) timestamp = getElementText(item, "published");
                if (timestamp == null) timestamp = getElementText(item, "issued");
                if (timestamp == null) timestamp = getElementText(item, "modified");
            }
            entry.setDate(parseDate(timestamp));
            entry.setTitle(CsvCodec.decode(getElementText(item, "title")));
            return entry;
        }

        /**
         * An attribute of the same name wins over child elements; among several matching children
         * the last one's text content, which joins all descendant text, is kept, and no match
         * gives null.
         */
        private String getElementText (Element parent, String childName) {
            if (parent.hasAttribute(childName)) {
                return parent.getAttribute(childName);
            } else {
                String text = null;
                for (Element child : getChildElements(parent, childName)) {
                    String childText = child.getTextContent();
                    if (childText != null) text = childText;
                }
                return text;
            }
        }

        /**
         * Scans direct children only and compares the full tag name case-sensitively, so a
         * prefixed "atom:link" does not match "link".
         */
        private List<Element> getChildElements (Node parent, String name) {
            List<Element> childElements = new ArrayList<Element>();
            NodeList children = parent.getChildNodes();
            for (int i=0; i<children.getLength(); i++) {
                Node node = children.item(i);
                if (node instanceof Element) {
                    Element childElement = (Element)node;
                    if (childElement.getTagName().equals(name)) {
                        childElements.add(childElement);
                    }
                }
            }
            return childElements;
        }

        /**
         * Formats go from most specific to least, and the first that parses wins; null or no match
         * gives a null date, which the date comparator sorts after the others.
         */
        private Date parseDate (String timestamp) {
            if (timestamp == null) return null;
            try {
                return fullRfcFormat.parse(timestamp);
            } catch (ParseException e) { }
            try {
                return shortYearRfcFormat.parse(timestamp);
            } catch (ParseException e) { }
            try {
                // Timestamps that stop at HH:mm before the zone fail the patterns above where
                // ":ss" is expected and match here.
                return rfcNoSecondsFormat.parse(timestamp);
            } catch (ParseException e) { }
            try {
                return shortYearRfcNoSecondsFormat.parse(timestamp);
            } catch (ParseException e) { }
            try {
                // Atom (RFC 3339) dates end in "Z" or an offset such as "+01:00".
                return isoFormat.parse(timestamp);
            } catch (ParseException e) { }
            try {
                // With no zone in the pattern, the device's default time zone applies;
                // parse(String) ignores text after the match, so a trailing fraction such as ".5"
                // after the seconds still parses.
                return plainFormat.parse(timestamp);
            } catch (ParseException e) { }
            return null;
        }
    }

    public static JobParser<FeedEntry> getLoader () {
        if (loader == null) {
            loader = new JobParser<FeedEntry>() {
                @Override
                public List<FeedEntry> parseList (String data) {
                    // A leading byte-order mark U+FEFF is dropped before either attempt, since
                    // JSONObject would otherwise fail at the first character.
                    if (!TextUtils.isEmpty(data) && (data.charAt(0) == '\uFEFF')) data = data.substring(1);
                    List<FeedEntry> entries = new ArrayList<FeedEntry>();
                    try {
                        JSONObject jsonDocument = new JSONObject(data);
                        // Any missing level of responseData.feed.entries throws, which sends the
                        // data to the XML path below.
                        JSONArray jsonEntries = jsonDocument.getJSONObject("responseData").getJSONObject("feed").getJSONArray("entries");
                        for (int i=0; i<jsonEntries.length(); i++) {
                            JSONObject jsonItem = jsonEntries.getJSONObject(i);
                            // A bad item is logged and skipped so the remaining items are still
                            // returned.
                            try {
                                entries.add(parseItem(jsonItem));
                            } catch (JSONException e) {
                                Logger.error("Error parsing RSS item from JSON (" + jsonItem + ")", e);
                            }
                        }
                    } catch (Exception e) { // not JSON?
                        Logger.error("Error parsing RSS data as JSON", e);
                        try {
                            entries = FeedEntry.createParser().parse(data);
                        } catch (IOException f) {
                            Logger.error("Error parsing RSS data as XML too", f);
                        }
                    }
                    return entries;
                }

                @Override
                public FeedEntry parseItem (JSONObject entry) throws JSONException {
                    // The JSON path reads each item through this method and the FeedEntry JSON
                    // constructor.
                    return new FeedEntry(entry);
                }
            };
        }
        return loader;
    }

    /**
     * Uses the date format for the context's locale and user settings and appends a trailing
     * space; a null date gives an empty string.
     */
    private CharSequence formatDate (Context context, Date date) {
        if (date != null) return DateFormat.getDateFormat(context).format(date) + " ";
        else return "";
    }

    /**
     * Set text content.
     * @param content new text content
     */
    public void setContent (String content) {
        this.content = content;
    }

    /**
     * Set entry link url.
     * @param link new entry link url
     */
    public void setLink (Uri link) {
        this.link = link;
    }

    /**
     * Set entry publication date.
     * @param date new entry publication date
     */
    public void setDate (Date date) {
        this.date = date;
    }

    /**
     * Set entry title.
     * @param title new entry title
     */
    public void setTitle (String title) {
        this.title = title;
    }

    /**
     * Each of the title, content and date views is optional, and ids the view lacks are skipped;
     * the date view gets null text when there is no date, so a reused row view does not keep an
     * older entry's date.
     */
    public void bindView (View view, Context activityContext) {
        TextView textView = view.findViewById(ViewIds.title);
        if (textView != null) textView.setText(getTitle());
        textView = view.findViewById(ViewIds.content);
        if (textView != null) textView.setText(getContent());
        textView = view.findViewById(ViewIds.date);
        if (textView != null) {
            Date date = getDate();
            textView.setText(date != null ? formatDate(activityContext, date) : null);
        }
    }
}
