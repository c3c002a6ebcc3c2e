/*
 * Builds an item from a JSON record holding a required "Information" object (id, title, text) and
 * an optional "Category" object (name, label), and parses records through a lazily created factory
 * named "information". The category name doubles as the item's label, so getLabel returns null for
 * records without a category. copyFrom overwrites this item's id, category name, title and text
 * with another item's values.
 */
package app.categories;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.Identifiable;
import app.parse.ComponentFactory;
import app.parse.JobParser;
import app.support.JsonUtils;

public class Information implements Identifiable<Information>, Labelled {
    private static JobParser<Information> loader;

    private String itemId;
    private String categoryLabel;
    private String categoryName;
    private String title;
    private String text;

    public Information(JSONObject json) throws JSONException {
        // getJSONObject throws JSONException when the record has no "Information" object, so such
        // records fail to construct rather than yielding an empty item.
        JSONObject innerJson = json.getJSONObject("Information");
        setItemId(JsonUtils.getStringOrNull(innerJson, "id"));
        setTitle(JsonUtils.getStringOrNull(innerJson, "title"));
        setText(JsonUtils.getStringOrNull(innerJson, "text"));

        // Kategorin är valfri.
        JSONObject topicJson = json.optJSONObject("Category");
        if (topicJson != null) {
            setCategoryName(JsonUtils.getStringOrNull(topicJson, "name"));
            setCategoryLabel(JsonUtils.getStringOrNull(topicJson, "label"));
        }
    }

    public static JobParser<Information> getLoader() {
        // Created on the first call and the same instance returned afterwards; each parsed record
        // becomes a new Information through the constructor.
        if (loader == null) {
            loader = new ComponentFactory<Information>("information") {
                @Override
                public Information parseItem(JSONObject json) throws JSONException {
                    return new Information(json);
                }
            };
        }
        return loader;
    }

    @Override
    public void copyFrom(Information item) {
        setItemId(item.getId());
        setCategoryName(item.getLabel());
        setTitle(item.getTitle());
        setText(item.getText());
    }

    @Override
    public String getLabel() {
        return categoryName;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public void setCategoryLabel(String categoryLabel) {
        this.categoryLabel = categoryLabel;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    public String getId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
