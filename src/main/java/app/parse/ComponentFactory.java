package app.parse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

/**
 * Parses responses of the form {"component":[item, ...]}, one item at a time; an item that does
 * not parse, or gives null, is left out.
 */
public abstract class ComponentFactory<T> extends JobParser<T> {

    private final String component;

    public ComponentFactory(String component) {
        this.component = component;
    }

    @Override
    public List<T> parseList(String data) {
        List<T> items = new ArrayList<>();
        JSONArray array;
        try {
            array = new JSONObject(data).getJSONArray(component);
        } catch (JSONException e) {
            Logger.error("Error parsing " + component + " data as JSON", e);
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                T item = parseItem(array.getJSONObject(i));
                if (item != null) {
                    items.add(item);
                }
            } catch (JSONException e) {
                Logger.error("Error parsing " + component + " item from JSON", e);
            }
        }
        return items;
    }
}
