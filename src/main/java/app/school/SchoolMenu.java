package app.school;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.parse.JobParser;

/**
 * A model class holding a school together with a sequence of menu weeks.
 */
public class SchoolMenu {

	/**
	 * Shared parser created lazily without synchronisation.
	 */
	private static JobParser<SchoolMenu> parser;
	private School school;
	private final ArrayList<MenuWeek> weeks = new ArrayList<>();

	/**
	 * Create a new instance from a JSON source.
	 *
	 * @param  json Source of the properties.
	 * @throws JSONException Thrown if any of the mandatory properties are missing.
	 */
	public SchoolMenu(final JSONObject json) throws JSONException {

		// School and weeks are both optional; a missing or bad school leaves it null.
		JSONObject schoolJson = json.optJSONObject("school");
		if (schoolJson != null) {
			try {
				setSchool(new School(schoolJson));

			} catch (JSONException ex) {
				Logger.error("Error parsing school from JSON (" + schoolJson + ")", ex);
			}
		}

		JSONArray weeks = json.optJSONArray("weeks");
		if (weeks != null) {
			for (int i = 0; i < weeks.length(); i++) {
				// getJSONObject is outside the try, so a non-object entry aborts the whole menu
				// instead of being skipped.
				JSONObject weekJson = weeks.getJSONObject(i);

				try {
					// A malformed week is logged and skipped, keeping the remaining weeks in
					// order.
					this.weeks.add(new MenuWeek(weekJson));

				} catch (JSONException ex) {
					Logger.error("Error parsing menu week from JSON (" + weekJson + ")", ex);
				}
			}
		}
	}

	/**
	 * A factory for decoding a JSON stream into a new instance of an {@link SchoolMenu}.
	 *
	 * @return The shared parser instance.
	 */
	public static JobParser<SchoolMenu> getParser() {
		if (parser == null) {
			parser = new JobParser<SchoolMenu>() {
				@Override
				public List<SchoolMenu> parseList(final String json) {
					// The feed holds a single menu, so the list has at most one item; invalid JSON
					// yields an empty list.
					List<SchoolMenu> items = new ArrayList<>();

					try {
						JSONObject feed = new JSONObject(json);
						items.add(parseItem(feed));

					} catch (JSONException ex) {
						Logger.error("Error parsing menu data as JSON", ex);
					}

					return items;
				}

				@Override
				public SchoolMenu parseItem(final JSONObject json) throws JSONException {
					return new SchoolMenu(json);
				}
			};
		}

		return parser;
	}

	/**
	 * The schools the data in this object is valid for.
	 *
	 * @return The definition for the school.
	 */
	public School getSchool() {
		return school;
	}

	/**
	 * Get the sequence of weeks this menu is defined for.
	 *
	 * @return A list of weeks this data is defined for.
	 */
	public List<MenuWeek> getWeeks() {
		// Returns the live list rather than a copy.
		return weeks;
	}

	/**
	 * Define the schools the data in this object is valid for.
	 *
	 * @param school The definition for the school.
	 */
	public void setSchool(School school) {
		this.school = school;
	}

}
