/*
 * Holds one survey publication read from JSON (id, tag id, name, start date and the nested survey
 * description), orders publications by start date, newest first, and fills a list row view with
 * them. getParser returns one shared JobParser whose parseList reads a JSON array, builds each
 * entry through the JSONObject constructor and sorts the result with compareTo. bindView looks up
 * the local response status through SurveyResponses to pick the status indicator, then sets title,
 * description and date text on whichever of those views the row layout has.
 */
package survey;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.parse.JobParser;
import app.support.JsonUtils;

public class Publication implements Comparable<Publication>
{
	/**
	 * Start dates carry no zone offset, so they are read as Stockholm local time whatever the
	 * device's own zone is.
	 */
	private static final TimeZone stockholmTimeZone = TimeZone.getTimeZone("Europe/Stockholm");
	private static final SimpleDateFormat dateFormat = createDateFormat();

	private static SimpleDateFormat createDateFormat()
	{
		// Locale.US keeps the numeric pattern independent of the device locale.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		df.setTimeZone(stockholmTimeZone);
		return df;
	}

	private String description;
	private String id;
	private String name;
	private String tagId;
	private Date startDate;

	public Publication()
	{
		super();
	}
	
	/**
	 * Returns the device's short date format followed by a space, or an empty string when there is
	 * no start date, so the date view is blanked rather than left with old text.
	 */
	private String formatDate(final Context ctx, final Date date)
	{
		return ((date != null)? DateFormat.getDateFormat(ctx).format(date) + " " : "").toString();
	}
	
	private static JobParser<Publication> parser;

	/**
	 * Gets a parser for this class.
	 * 
	 * @return The parser.
	 */
	public static JobParser<Publication> getParser()
	{
		// Built on the first call and reused by every later caller.
		if (Publication.parser == null)
			Publication.parser = new JobParser<Publication>()
			{
				@Override
				public List<Publication> parseList(final String content)
				{
					final List<Publication> results = new ArrayList<Publication>();

					try
					{
						final JSONArray data = new JSONArray(content);

						for (int i = 0; i < data.length(); ++i)
						{
							final JSONObject o = data.getJSONObject(i);

							// A malformed object is logged and skipped so the remaining
							// publications still parse; an element that is not an object ends the
							// loop through the outer catch, keeping the items parsed before it.
							try
							{
								results.add(parseItem(o));
							}
							catch (final JSONException e)
							{
								Logger.error("Error parsing publication from JSON (" + o + ")", e);
							}
						}
					}
					catch (final JSONException e)
					{
						Logger.error("Error parsing publication data as JSON", e);
					}

					// Uses compareTo, so the list comes out newest start date first.
					Collections.sort(results); // Ensure order.
					
					return results;
				}

				@Override
				public Publication parseItem(final JSONObject json) throws JSONException
				{
					return new Publication(json);
				}
			};

		return Publication.parser;
	}

	@Override
	public int compareTo(final Publication o)
	{
		final Date tis = getStartDate();
		final Date oth = o.getStartDate();

		// A publication without a start date sorts after one that has a date.
		if (tis == null)
			return (oth == null) ? 0 : 1;
		else if (oth == null)
			return -1;

		// Other compared with this, reversing the natural order: if this starts later, the result
		// is negative and this comes first.
		int result = oth.compareTo(tis);

		if (result != 0)
			return result;

		// Equal start dates fall back to ascending name order; when this name is null the result
		// is 1.
		final String s = getName();
		final String t = o.getName();

		if (s == null)
			return 1;
		else if (t == null)
			return -1;

		result = s.compareTo(t);

		return result;
	}

	public void bindView(final View view, final Context context)
	{
		final View statusView = view.findViewById(IdRes.status);
		if (statusView != null)
		{
			final SurveyResponses status = getStatus(context);
			// Submitted is checked before started, so a survey that is both shows as submitted;
			// levels 2, 1 and 0 pick the background drawable state.
			if (status.isSubmitted())
			{
				statusView.getBackground().setLevel(2);
				statusView.setContentDescription(context.getString(StringRes.status_submitted));
			}
			else if (status.isStarted())
			{
				statusView.getBackground().setLevel(1);
				statusView.setContentDescription(context.getString(StringRes.status_started));
			}
			else
			{
				statusView.getBackground().setLevel(0);
				statusView.setContentDescription(context.getString(StringRes.status_new));
			}
		}

		final TextView titleView = (TextView) view.findViewById(IdRes.title);
		if (titleView != null)
		{
			titleView.setText(getName());
		}

		final TextView descriptionView = (TextView) view.findViewById(IdRes.description);
		if (descriptionView != null)
		{
			descriptionView.setText(getDescription());
		}

		final TextView dateView = (TextView) view.findViewById(IdRes.date);
		if (dateView != null)
		{
			dateView.setText(formatDate(context, getStartDate()));
		}
	}

	/**
	 * Missing fields stay null, and the description comes from the nested "Survey" object only
	 * when it is present.
	 */
	public Publication(final JSONObject json) throws JSONException
	{
		setId(JsonUtils.getStringOrNull(json, "Id"));
		setTagId(JsonUtils.getStringOrNull(json, "PublicationTagId"));
		setName(JsonUtils.getStringOrNull(json, "Name"));

		final String startDate = JsonUtils.getStringOrNull(json, "StartDate");
		
		if (startDate != null)
		{
			try
			{
				// An unparsable StartDate is ignored, leaving the date null so the publication
				// sorts last and shows no date.
				setStartDate(dateFormat.parse(startDate));
				
			}
			catch (final ParseException e)
			{
				/*Ignore*/
			}
		}
		
		final JSONObject survey = json.optJSONObject("Survey");
		
		if (survey != null)
		{
			setDescription(JsonUtils.getStringOrNull(survey, "Description"));
		}
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getId()
	{
		return this.id;
	}

	public Date getStartDate()
	{
		return this.startDate;
	}

	public SurveyResponses getStatus(final Context activity)
	{
		return SurveyResponses.forSurvey(activity, getId());
	}

	public String getTagId()
	{
		return this.tagId;
	}

	public String getName()
	{
		return this.name;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public void setStartDate(final Date startDate)
	{
		this.startDate = startDate;
	}

	public void setTagId(final String tagId)
	{
		this.tagId = tagId;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

}
