/*
 * Holds one search setup read from a JSON configuration object: a title, a request URL, a minimum
 * relevance and an optional sort order. The constructor reads each key and builds a JobComparator
 * only when "orderby" is present; the getters return these values.
 */
package jobs;

import android.net.Uri;

import app.support.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchConfig
{
    private Uri url;
    private int minRelevance;
    /**
     * Null when the configuration has no "orderby" key, so no comparator is configured for this
     * search.
     */
    private JobComparator comparator;
    private String title;

    public SearchConfig(JSONObject config)
            throws JSONException
    {
        String orderField, orderDirection;

        setTitle(JsonUtils.getStringOrNull(config, "title"));
        // Defaults to 100 when "minrelevance" is missing or not numeric.
        setMinRelevance(config.optInt("minrelevance", 100));
        // Passing null as the fallback makes optString return null for a missing key, which the
        // check below relies on.
        orderField = config.optString("orderby", null);
        orderDirection = config.optString("orderdir", null);

        if (orderField != null)
        {
            // A missing "orderdir" parses to Default. Example: "orderby": "pubdate" alone gives
            // PubDate with Default, which sorts newest first.
            setComparator(new JobComparator(
                    JobComparator.SortField.parse(orderField),
                    JobComparator.SortDirection.parse(orderDirection)));
        }

        setUrl(Uri.parse(JsonUtils.getStringOrNull(config, "url")));
    }

    public JobComparator getComparator()
    {
        return comparator;
    }

    public int getMinRelevance()
    {
        return minRelevance;
    }

    public String getTitle()
    {
        return title;
    }

    public Uri getUrl()
    {
        return url;
    }

    public void setComparator(JobComparator jobComparator)
    {
        this.comparator = jobComparator;
    }

    public void setMinRelevance(int minRelevance)
    {
        this.minRelevance = minRelevance;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setUrl(Uri url)
    {
        this.url = url;
    }
}
