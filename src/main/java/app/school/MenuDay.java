/*
 * Parses one menu day from a JSON object: an optional "yyyy-MM-dd" date read as a day in the
 * Stockholm zone, a week-day number that defaults to -1, an optional reason text and the item
 * strings of the "items" array. isEmpty counts a day as empty only when it has neither items nor a
 * reason text, and the adapter in SchoolMenuFragment leaves such days out.
 */
package app.school;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.JsonUtils;

public class MenuDay {
    /**
     * Package-visible so that the adapter's today check uses the same zone that the dates were
     * parsed in.
     */
    final static TimeZone STOCKHOLM_ZONE = TimeZone.getTimeZone("Europe/Stockholm");

    private final ArrayList<String> items = new ArrayList<>();
    /**
     * A single formatter serves every instance, and each parsed date lands on midnight of that day
     * in Stockholm time.
     */
    private static final SimpleDateFormat dateFormat = createDateFormat();

    private Date date;
    private String reason;
    private int weekDay;

    public MenuDay(JSONObject json) throws JSONException {
        final String dateStr = JsonUtils.getStringOrNull(json, "date");
        if (dateStr != null) {
            try {
                setDate(dateFormat.parse(dateStr));
            } catch (ParseException e) {
                // A bad date string is rethrown unchecked, so it passes through the JSONException
                // handler in MenuWeek rather than being logged there.
                throw new IllegalArgumentException(e);
            }
        }

        // -1 stands for a missing week day, which the adapter's weekDayName logs and shows as
        // empty text.
        setWeekDay(json.optInt("week_day", -1));
        setReason(JsonUtils.getStringOrNull(json, "reason"));

        final JSONArray itemsJson = json.optJSONArray("items");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); ++i) {
                items.add(itemsJson.getString(i));
            }
        }
    }

    private static SimpleDateFormat createDateFormat() {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(STOCKHOLM_ZONE);
        return f;
    }

    public boolean isEmpty() {
        // A day with a reason but no items still counts as non-empty, so the adapter can show the
        // reason in place of the items.
        return (items == null || items.isEmpty()) && TextUtils.isEmpty(reason);
    }

    public Date getDate() {
        return date;
    }

    public List<String> getItems() {
        // Returns the field itself, so callers see the same list the constructor filled.
        return items;
    }

    public String getReason() {
        return reason;
    }

    public int getWeekDay() {
        return weekDay;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setWeekDay(int weekDay) {
        this.weekDay = weekDay;
    }
}
