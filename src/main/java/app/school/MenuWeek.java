/*
 * Parses a menu week from JSON: the week number, which defaults to -1, and each entry of the
 * "days" array as a MenuDay, kept in array order. A day whose parse throws JSONException is logged
 * and skipped, so the rest of the week still loads.
 */
package app.school;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class MenuWeek {
    private final ArrayList<MenuDay> days = new ArrayList<>();
    private int week;

    public MenuWeek(JSONObject json) throws JSONException {
        setWeek(json.optInt("week", -1));
        final JSONArray daysJson = json.optJSONArray("days");
        if (daysJson != null) {
            for (int index = 0; index < daysJson.length(); ++index) {
                // This call is outside the try, so an entry that is not an object ends the whole
                // constructor.
                final JSONObject dayJson = daysJson.getJSONObject(index);
                try {
                    days.add(new MenuDay(dayJson));
                } catch (JSONException e) {
                    Logger.error("Error parsing menu week day from JSON (" + dayJson + ")", e);
                }
            }
        }
    }

    public List<MenuDay> getDays() {
        return days;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }
}
