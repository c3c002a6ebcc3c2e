/*
 * Builds province objects from JSON. Each province takes its name from the "name" field and turns
 * every entry of an optional "districts" array into a SchoolGroup. Entries that fail to parse are
 * logged and skipped, so one bad district or province does not discard its siblings. A shared
 * parser from createParser reads a whole payload through its top-level "provinces" array. The name
 * serves as the id, the sort key and the display text, while copyFrom refreshes only the
 * districts.
 */
package app.school;

import java.util.ArrayList;
import java.util.List;

import app.data.Identifiable;
import app.log.Logger;
import app.parse.JobParser;
import app.support.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Province implements Identifiable<Province>, Comparable<Province> {
    /**
     * Created on the first createParser call and then returned to every later caller.
     */
    private static JobParser<Province> provinceParser;
    private final ArrayList<SchoolGroup> districts = new ArrayList<SchoolGroup>();
    private String name;

    /**
     * A missing "districts" array leaves the list empty; a malformed entry is logged and skipped,
     * so the remaining districts still load.
     */
    public Province(final JSONObject json) throws JSONException {
        setName(JsonUtils.getStringOrNull(json, "name"));

        final JSONArray array = json.optJSONArray("districts");

        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    districts.add(new SchoolGroup(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Logger.error("Error parsing district from JSON.", e);
                }
            }
        }
    }

    /**
     * The first call creates the anonymous parser and later calls reuse it, so all callers share
     * one instance.
     */
    public static JobParser<Province> createParser() {
        if (provinceParser == null) {
            provinceParser = new JobParser<Province>() {
                @Override
                public List<Province> parseList(final String data) {
                    final ArrayList<Province> provinces = new ArrayList<Province>();

                    try {
                        // If the payload is not valid JSON or lacks a "provinces" array, the outer
                        // catch logs the error and an empty list is returned.
                        final JSONArray array = new JSONObject(data).getJSONArray("provinces");

                        for (int i = 0; i < array.length(); ++i) {
                            try {
                                provinces.add(new Province(array.getJSONObject(i)));
                            } catch (JSONException e) {
                                Logger.error("Error parsing province from JSON.", e);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.error("Error parsing school data as JSON", e);
                    }

                    return provinces;
                }

                @Override
                public Province parseItem(final JSONObject json) throws JSONException {
                    // Always throws, so only parseList can be used with this parser.
                    throw new JSONException("Unsupported operation");
                }
            };
        }

        return provinceParser;
    }

    @Override
    public int compareTo(final Province another) {
        // Orders by name with String.compareTo, which is case-sensitive; both provinces need a
        // non-null name.
        return getName().compareTo(another.getName());
    }

    /**
     * Returns the live list, so changes made by a caller change this province.
     */
    public List<SchoolGroup> getDistricts() {
        return districts;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        // The name is the id, so two provinces with the same name match the same lookups, and a
        // by-id search returns whichever comes first.
        return getName();
    }

    @Override
    public void copyFrom(final Province province) {
        // Replaces this province's districts with references to the other province's SchoolGroup
        // objects; the name is left as it was.
        districts.clear();
        districts.addAll(province.getDistricts());
    }

    @Override
    public String toString() {
        return getName();
    }
}
