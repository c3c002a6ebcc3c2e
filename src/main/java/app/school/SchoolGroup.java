package app.school;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.Identifiable;
import app.log.Logger;

/**
 * A model class used to group schools.
 */
public class SchoolGroup implements Identifiable<SchoolGroup>, Comparable<SchoolGroup> {

	/**
	 * Key and name are required; the constructor fails if either is missing from the JSON.
	 */
	private String key;
	private String name;
	private final ArrayList<School> schools = new ArrayList<>();

	/**
	 * Create a new instance from a JSON object.
	 *
	 * @param  json Source of the properties.
	 * @throws JSONException Thrown if any of the mandatory properties are missing.
	 */
	public SchoolGroup(final JSONObject json) throws JSONException {
		// getString throws on a missing value, so the whole group is rejected rather than built
		// half-filled.
		setName(json.getString("name"));
		setKey(json.getString("key"));

		// A missing schools array leaves the group empty rather than failing.
		JSONArray schools = json.optJSONArray("schools");

		if (schools != null) {
			for (int i = 0; i < schools.length(); i++) {
				// A single bad school entry is logged and skipped, so the rest of the group still
				// loads.
				try {
					School item = new School(schools.getJSONObject(i));
					// Schools that carry their own group key keep it; only unassigned ones are
					// tied to this group.
					if (item.getGroupKey() == null) {
						item.setGroupKey(getKey());
						item.setGroupName(getName());
					}
					this.schools.add(item);

				} catch (JSONException ex) {
					Logger.error("Error parsing school from JSON.", ex);
				}
			}
		}
	}

	@Override
	public int compareTo(final SchoolGroup another) {
		// Sorting by name throws if either name is null.
		return getName().compareTo(another.getName());
	}

	/**
	 * Get the key used to as a join point for all schools in the group.
	 *
	 * @return The group key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get the name of the group.
	 *
	 * @return The name of the group.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the schools part of this group.
	 *
	 * @return A list of all the schools belonging to this group.
	 */
	public ArrayList<School> getSchools() {
		// Returns the live list, so changes by the caller change this group.
		return schools;
	}

	/**
	 * Set the key used to as a join point for all schools in the group.
	 *
	 * @param key The group key.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getId() {
		// The key is the identity used by Identifiable.
		return getKey();
	}

	/**
	 * Set the name of the group.
	 *
	 * @param name The name of the group.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Intentionally merges nothing from the other instance.
	 */
	@Override
	public void copyFrom(final SchoolGroup another) {
	}

	@Override
	public String toString() {
		return getName();
	}

}
