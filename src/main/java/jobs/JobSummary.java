/*
 * Holds the short form of a job ad used in result lists. getParser returns a shared parser that
 * reads the "matchningslista"/"matchningdata" array and builds each item with the JSON
 * constructor. The constructor copies basic fields, fills defaults for the position count and
 * relevance, builds a details URL from the id, and parses the publish date under a lock on the
 * shared format. bindViews copies the values into whichever list-item views the layout has.
 */
package jobs;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import app.parse.JobParser;
import app.log.Logger;
import app.support.JsonUtils;
import se.evrivik.lib.menu.MfrApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the basic info about a job item.
 */
public class JobSummary
{
    /** The date format used by the server. */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);

    /** Cached parser for job items. */
    private static JobParser<JobSummary> parser;

    private String jobId;

    private String title;

    private String url;

    private String occupation;

    private String municipality;

    private String workplace;

    private int positionCount;

    private Date publishDate;

    /**
     * Set from "relevans", or 100 when that key is absent or not numeric.
     */
    private int relevance;

    public JobSummary()
    {
    }

    /**
     * A job parser that knows how to parse JSON and produce a JobSummary object.
     */
    public static JobParser<JobSummary> getParser()
    {
        // Created on the first call and reused afterwards.
        if (parser == null)
        {
            parser = new JobParser<JobSummary>()
            {
                @Override
                public List<JobSummary> parseList(String jsonString)
                {
                    // A response that cannot be read as a whole yields an empty list. An item
                    // whose constructor throws is logged and skipped while the rest are kept.
                    List<JobSummary> jobSummaries = new ArrayList<>();

                    try
                    {
                        JSONObject json = new JSONObject(jsonString);
                        JSONArray matches = json.getJSONObject("matchningslista").getJSONArray("matchningdata");

                        for (int i = 0; i < matches.length(); ++i)
                        {
                            // This line is outside the inner try, so an array element that is not
                            // an object ends the loop. The outer catch then keeps the items
                            // collected so far.
                            JSONObject obj = matches.getJSONObject(i);
                            try
                            {
                                jobSummaries.add(parseItem(obj));
                            }
                            catch (JSONException e)
                            {
                                Logger.error("Error parsing job item from JSON (" + obj + ")", e);
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Logger.error("Error parsing job data as JSON", e);
                    }

                    return jobSummaries;
                }

                @Override
                public JobSummary parseItem(JSONObject obj) throws JSONException
                {
                    return new JobSummary(obj);
                }
            };
        }

        return parser;
    }

    /**
     * Binds the summary to the views of a list item.
     */
    public void bindViews(View rootView, Context context)
    {
        TextView occTitleView = (TextView)rootView.findViewById(ViewIds.occupation);

        if (occTitleView != null)
        {
            occTitleView.setText(getOccupation());
        }

        TextView titleView = (TextView)rootView.findViewById(ViewIds.summaryTitle);

        if (titleView != null)
        {
            titleView.setText(getTitle());
        }

        TextView workplaceView = (TextView)rootView.findViewById(ViewIds.workplace);

        if (workplaceView != null)
        {
            workplaceView.setText(getWorkplace());
        }

        TextView positionCountView = (TextView)rootView.findViewById(ViewIds.positionCount);

        if (positionCountView != null)
        {
            // The count is both the plural selector and the format argument. Example: 1 picks the
            // singular form, and 3 the plural form with 3 filled in.
            String positionText = context.getResources().getQuantityString(
                    ResourceIds.positionCount,
                    getPositionCount(),
                    getPositionCount());
            positionCountView.setText(positionText);
        }

        TextView publishDateView = (TextView)rootView.findViewById(ViewIds.publishDate);

        if (publishDateView != null)
        {
            Date publishDate = getPublishDate();
            // The date uses the device's short date format plus a trailing space. A null date sets
            // null text, which clears the view.
            String publishDateText = publishDate == null ? null :
                    DateFormat.getDateFormat(context).format(publishDate) + " ";
            publishDateView.setText(publishDateText);
        }
    }

    public JobSummary(JSONObject obj)
            throws JSONException
    {
        setId(JsonUtils.getStringOrNull(obj, "annonsid"));
        setOccupation(JsonUtils.getStringOrNull(obj, "yrkesbenamning"));
        setTitle(JsonUtils.getStringOrNull(obj, "annonsrubrik"));
        setWorkplace(JsonUtils.getStringOrNull(obj, "arbetsplatsnamn"));
        setMunicipality(JsonUtils.getStringOrNull(obj, "kommunnamn"));
        // optInt falls back to 1 when "antalplatser" is missing or not a number.
        setPositionCount(obj.optInt("antalplatser", 1));
        // Built from jobId, which the setId call above has already assigned. If the id is missing,
        // the URL ends in "null".
        // The details host is a setting (jobs_details_url), formatted with the app's server URL.
        MfrApplication app = MfrApplication.getInstance();
        setUrl(app.getString(StringIds.job_details_url, app.getServerBaseUrl(), jobId));
        // Relevance defaults to 100 when absent, the same default SearchConfig uses for its
        // minimum relevance.
        setRelevance(obj.optInt("relevans", 100));

        String publishDateString = JsonUtils.getStringOrNull(obj, "publiceraddatum");

        if (publishDateString != null)
        {
            try
            {
                // This SimpleDateFormat is shared statically and is not thread-safe, so loads that
                // run in parallel take turns on it. Dates with fractional seconds fail here and
                // leave publishDate null.
                synchronized (dateFormat)
                {
                    setPublishDate(dateFormat.parse(publishDateString));
                }
            }
            catch (ParseException pe)
            {
                // The publish date is left unset
            }
        }
    }

    public String getTitle()
    {
        return title;
    }

    public String getId()
    {
        return jobId;
    }

    /**
     * Built once in the JSON constructor. The no-argument constructor leaves it null.
     */
    public String getUrl()
    {
        return url;
    }

    public int getPositionCount()
    {
        return positionCount;
    }

    public Date getPublishDate()
    {
        return publishDate;
    }

    public int getRelevance()
    {
        return relevance;
    }

    public String getOccupation()
    {
        return occupation;
    }

    public String getWorkplace()
    {
        return workplace;
    }

    public void setMunicipality(String municipality)
    {
        this.municipality = municipality;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setId(String id)
    {
        this.jobId = id;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setPositionCount(int positionCount)
    {
        this.positionCount = positionCount;
    }

    public void setPublishDate(Date publishDate)
    {
        this.publishDate = publishDate;
    }

    public void setRelevance(int relevance)
    {
        this.relevance = relevance;
    }

    public void setOccupation(String occupation)
    {
        this.occupation = occupation;
    }

    public void setWorkplace(String workplace)
    {
        this.workplace = workplace;
    }
}
