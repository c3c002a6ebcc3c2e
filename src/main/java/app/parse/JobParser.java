package app.parse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.DataFactory;

/**
 * Turns a JSON response into items: {@link #parseList} reads a whole response, {@link #parseItem}
 * one item.
 */
public abstract class JobParser<T> implements DataFactory<T> {

    /**
     * @return The items of the response; a response that does not parse gives an empty list.
     */
    public abstract List<T> parseList(String data);

    public abstract T parseItem(JSONObject json) throws JSONException;
}
