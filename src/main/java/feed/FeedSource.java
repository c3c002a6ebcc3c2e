package feed;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.JsonUtils;

/**
 * Feed descriptor.
 */

public class FeedSource {
    private FeedComparator  sortOrder;
    private String          title;
    private Uri             url;
    private String          version;
    private boolean         proxied;

    public FeedSource (JSONObject jsonObject) throws JSONException {
        setTitle(JsonUtils.getStringOrNull(jsonObject, "title"));
        setVersion(JsonUtils.getStringOrNull(jsonObject, "version"));
        String name = jsonObject.optString("orderby", null);
        String direction = jsonObject.optString("orderdir", null);
        // Without "orderby" no comparator is set and getSortOrder returns null; "orderdir" alone
        // is ignored.
        if (name != null) {
            setSortOrder(new FeedComparator(FeedComparator.SortField.parse(name),
                    FeedComparator.SortDirection.parse(direction)));
        }
        // Every feed built from JSON is proxied; setProxied(false) afterwards switches to the
        // direct url.
        setProxied(true);
        // If "url" is missing, the string passed to Uri.parse is null.
        setUrl(Uri.parse(JsonUtils.getStringOrNull(jsonObject, "url")));
    }

    /**
     * Feed uri to load, through the Google feed API if the feed is proxied.
     */
    public Uri getFeedUri () {
        // The proxied uri depends on version as well as url, so both must be set first.
        return proxied ? toGoogleFeedUri(url, version) : url;
    }

    /**
     * Direct feed url.
     */
    public Uri getUrl () {
        return url;
    }

    private static Uri toGoogleFeedUri (Uri url, String version) {
        String encUrl;
        url.toString();
        try {
            // The whole feed url is percent-encoded so its own query and fragment stay inside the
            // q parameter.
            encUrl = URLEncoder.encode(url.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("UTF-8 character encoding not found!?");
        }
        // A null version is formatted as the text "null"; num=100 asks for up to 100 entries.
        return Uri.parse(String.format("https://ajax.googleapis.com/ajax/services/feed/load?v=%s&num=100&q=%s", version, encUrl));
    }

    public FeedComparator getSortOrder () {
        return sortOrder;
    }

    /**
     * Feed title.
     */
    public String getTitle () {
        return title;
    }

    /**
     * Check if feed is proxied through Google.
     */
    public boolean isProxied () {
        return proxied;
    }

    /**
     * Sort order.
     * @param sortOrder new sort order
     */
    public void setSortOrder (FeedComparator sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Feed title.
     * @param feedTitle new title
     */
    public void setTitle (String feedTitle) {
        title = feedTitle;
    }

    /**
     * Feed url.
     * @param feedUrl new url
     */
    public void setUrl (Uri feedUrl) {
        url = feedUrl;
    }

    /**
     * Use proxy set.
     * @param isProxy new proxy value
     */
    public void setProxied (boolean isProxy) {
        proxied = isProxy;
    }

    /**
     * Set Google feed API version.
     * @param apiVersion new API version
     */
    public void setVersion (String apiVersion) {
        version = apiVersion;
    }
}
