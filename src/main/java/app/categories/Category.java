/*
 * Holds one node of a category tree parsed from JSON. Each object carries a "Category" object with
 * id, name and label, plus an optional "children" array of objects in the same shape, which is
 * parsed recursively. A lazily created shared parser turns items into Category instances for the
 * data loader, and copyFrom updates an instance in place from another.
 */
package app.categories;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.support.JsonUtils;
import app.data.Identifiable;
import app.parse.ComponentFactory;
import app.parse.JobParser;

/**
 * Model for a category and its child categories.
 */
public class Category implements Identifiable<Category> {

    /**
     * One parser is shared by all instances and is built on the first call to loader().
     */
    static private JobParser<Category> loader;

    private String id;
    private String name;
    private String label;
    private final ArrayList<Category> children = new ArrayList<>();

    public Category(JSONObject json) throws JSONException {
        JSONObject cat = json.getJSONObject("Category");

        setId(JsonUtils.getStringOrNull(cat, "id"));
        setName(JsonUtils.getStringOrNull(cat, "name"));
        setLabel(JsonUtils.getStringOrNull(cat, "label"));

        // A missing children array is logged and leaves the category a leaf; an empty array also
        // gives a leaf, but without a warning.
        JSONArray jsonChildren = json.optJSONArray("children");

        if (jsonChildren != null) {
            for (int index = 0; index < jsonChildren.length(); ++index) {
                children.add(new Category(jsonChildren.getJSONObject(index)));
            }
        } else {
            Logger.warn("Missing JSON array 'children' for category: " + name);
        }
    }

    public static JobParser<Category> loader() {
        if (loader == null) {
            loader = new ComponentFactory<Category>("categories") {
                @Override
                public Category parseItem(JSONObject data) throws JSONException {
                    return new Category(data);
                }
            };
        }

        return loader;
    }

    @Override
    public void copyFrom(Category other) {
        // The other's child objects are added to this list by reference, so both categories share
        // the same child instances afterward.
        setId(other.getId());
        setName(other.getName());
        setLabel(other.getLabel());

        children.clear();
        children.addAll(other.getChildren());
    }

    @Override
    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so callers that change it change this category.
     */
    public ArrayList<Category> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }
}
