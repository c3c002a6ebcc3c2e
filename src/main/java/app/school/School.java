package app.school;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.BitmapLoader;
import app.data.Identifiable;
import app.log.Logger;
import app.support.JsonUtils;

/**
 * A school (or care home) whose menu can be shown: its id names it in the menu URL. The chosen
 * school and the favourites (the schools chosen before) are kept per key, the plugin's title.
 */
public class School implements Identifiable<School> {

    private static final String PREFS = "app.school.School";

    private String id;
    private String name;
    private String imageUrl;
    private String groupKey;
    private String groupName;
    private BitmapLoader imageLoader;

    public School() {
    }

    public School(JSONObject json) throws JSONException {
        setId(json.getString("id"));
        setName(JsonUtils.getStringOrNull(json, "name"));
        imageUrl = JsonUtils.getStringOrNull(json, "image");
    }

    /** The id of the chosen school for key, or null when none is chosen. */
    public static String findByKey(Context context, String key) {
        return prefs(context).getString(key + ".selected", null);
    }

    /** The favourites of key, the most recently chosen first. */
    public static List<School> getFavorites(Context context, String key) {
        List<School> schools = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(key + ".favorites", "[]"));
            for (int i = 0; i < array.length(); i++) {
                schools.add(new School(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.error("Error reading favourite schools", e);
        }
        return schools;
    }

    /** Makes id the chosen school of key. */
    public static void storeSelectedId(Context context, String key, String id) {
        prefs(context).edit().putString(key + ".selected", id).apply();
    }

    /** Puts school first among the favourites of key. */
    public static void storeSelected(Context context, String key, School school) {
        List<School> schools = getFavorites(context, key);
        removeById(schools, school.getId());
        schools.add(0, school);
        saveFavorites(context, key, schools);
    }

    /** Takes school out of the favourites of key. */
    public static void removeFavorite(Context context, String key, School school) {
        List<School> schools = getFavorites(context, key);
        removeById(schools, school.getId());
        saveFavorites(context, key, schools);
    }

    private static void removeById(List<School> schools, String id) {
        for (int i = schools.size() - 1; i >= 0; i--) {
            if (schools.get(i).getId().equals(id)) {
                schools.remove(i);
            }
        }
    }

    private static void saveFavorites(Context context, String key, List<School> schools) {
        JSONArray array = new JSONArray();
        try {
            for (School s : schools) {
                array.put(new JSONObject().put("id", s.getId()).put("name", s.getName()).put("image", s.imageUrl));
            }
        } catch (JSONException e) {
            Logger.error("Error writing favourite schools", e);
        }
        prefs(context).edit().putString(key + ".favorites", array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Shows the name, and the image once it is loaded; callback hears when the image is loaded.
     */
    public void loadInto(View view, Context context, BitmapLoader.BitmapCallback callback) {
        TextView nameView = (TextView) view.findViewById(IdRes.name);
        if (nameView != null) {
            nameView.setText(name);
        }
        ImageView imageView = (ImageView) view.findViewById(IdRes.image);
        if (imageView != null) {
            if (imageLoader == null && imageUrl != null) {
                imageLoader = new BitmapLoader(Uri.parse(imageUrl), imageView.getWidth(), imageView.getHeight());
            }
            BitmapLoader.loadInto(imageLoader, imageView, new BitmapLoader.Placeholders(), callback);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void copyFrom(School other) {
        setName(other.getName());
        imageUrl = other.imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return name;
    }
}
