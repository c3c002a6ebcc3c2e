/*
 * Holds one opening-hours entry built from a JSON record and turns it into display text. The
 * constructor reads an inner Openinghour object for the id, days, closed and temporary flags and
 * the HH:mm:ss from and to times, and a Category object for the name and label. factory lazily
 * creates one shared parser that builds entries through that constructor. describe formats the
 * time range and wraps it in a closed message when the closed flag is set.
 */
package app.category.item;

import android.content.Context;

import app.data.Identifiable;
import app.categories.Labelled;
import app.parse.ComponentFactory;
import app.parse.JobParser;
import app.support.JsonUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.StringIds;

public class OpeningHour   implements Identifiable<OpeningHour>, Labelled
{
    private Date from;
    private Date to;
    private boolean closed;
    private boolean temporary;

    private static JobParser<OpeningHour> FACTORY;

    /**
     * from and to arrive as HH:mm:ss, and the two other formats are used only for output, chosen
     * in formatRange.
     */
    private static final SimpleDateFormat fullTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final SimpleDateFormat minuteFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("H", Locale.US);

    private String id;
    private String days;
    private String categoryName;
    private String categoryLabel;

    public OpeningHour(JSONObject object) throws JSONException {
        JSONObject jo = object.getJSONObject("Openinghour");
        setId(JsonUtils.getStringOrNull(jo, "id"));
        setDays(JsonUtils.getStringOrNull(jo, "days"));
        // Any non-zero closed value counts as closed, so 0 means open and 1 or 2 both mean closed.
        setClosed(jo.getInt("closed") == 0 ? false : true);
        final String from = JsonUtils.getStringOrNull(jo, "from");
        final String to = JsonUtils.getStringOrNull(jo, "to");
        if (from != null) {
            // A time that fails to parse is printed and left null, which later makes formatRange
            // return an empty string.
            try {
                setFrom(fullTimeFormat.parse(from));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (to != null) {
            try {
                setTo(fullTimeFormat.parse(to));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        setTemporary(jo.getInt("temporary") == 0 ? false : true);
        JSONObject category = object.getJSONObject("Category");
        if (category != null) {
            setCategoryName(JsonUtils.getStringOrNull(category, "name"));
            setCategoryLabel(JsonUtils.getStringOrNull(category, "label"));
        }
    }

    private String formatRange(final Context context, final Date from, final Date to) {
        // If either end is missing, the result is the empty string rather than half a range.
        if (from == null || to == null) {
            return "";
        } else {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(from);
            // oh and fh receive the minute fields of the start and end times.
            final int oh = cal.get(Calendar.MINUTE);
            cal.setTime(to);
            final int fh = cal.get(Calendar.MINUTE);
            // whole hours are shown without minutes
            final DateFormat formatter = oh == 0 && fh == 0 ? hourFormat : minuteFormat;
            // For 08:00 to 17:00 both minutes are 0, so the H format gives 8 and 17. For 08:30 to
            // 17:00 the minute format gives 08:30 and 17:00. Both parts fill the timeRange string.
            return context.getString(StringIds.timeRange, formatter.format(from), formatter.format(to));
        }
    }

    public static JobParser<OpeningHour> factory() {
        // Created lazily and cached in FACTORY, so every caller shares one parser instance tied to
        // the openinghours key.
        if (FACTORY == null) {
            FACTORY = new ComponentFactory<OpeningHour>("openinghours") {
                @Override
                public OpeningHour parseItem(JSONObject object) throws JSONException
                {
                    return new OpeningHour(object);
                }
            };
        }
        return FACTORY;
    }

    public String describe(final Context context) {
        final String value = formatRange(context, from, to);
        // When closed, the range, possibly empty, is placed inside the closedHours string;
        // otherwise it is returned as it is.
        return isClosed() ?  context.getString(StringIds.closedHours, value) : value;
    }

    @Override
    public void copyFrom(OpeningHour source) {
        setId(source.getId());
        // getLabel returns the source's categoryName, so the name is carried over through the
        // label getter.
        setCategoryName(source.getLabel());
        setDays(source.getDays());
        setFrom(source.getFrom());
        setTo(source.getTo());
        setClosed(source.isClosed());
        setTemporary(source.isTemporary());
    }

    @Override
    public String getLabel() {
        return categoryName;
    }

    public Date getFrom() {
        return from;
    }

    public String getDays() {
        return days;
    }

    @Override
    public String getId() {
        return id;
    }

    public Date getTo() {
        return to;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setCategoryLabel(String categoryLabel) {
        this.categoryLabel = categoryLabel;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setTo(Date to) {
        this.to = to;
    }
}
