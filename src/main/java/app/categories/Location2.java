/*
 * Parses place records into items holding ids, names, an address, coordinates and a map location
 * type, with a category taken from an optional "Category" object. The constructor reads the
 * "Location" object, falls back to STREET when the type string cannot be turned into a constant,
 * and requires both coordinates. getLoader hands out one shared factory that builds each item
 * through that constructor, and copyFrom overwrites every field from another item.
 */
package app.categories;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.Identifiable;
import app.log.Logger;
import app.parse.ComponentFactory;
import app.parse.JobParser;
import app.support.JsonUtils;

/**
 * Place item built from a JSON record with a "Location" object and an optional "Category" object;
 * getLabel returns the category name and getPlaceLabel the place's own label.
 */
public class Location2 implements Identifiable<Location2>, Labelled {
    private static JobParser<Location2> loader;

    private String itemId;
    private String categoryLabel;
    private String categoryName;
    private String name;
    private String label;
    private String address;
    private String postalCode;
    private String city;
    private double latitude;
    private double longitude;
    /**
     * Set from map_location_type and never null after construction, though setMapLocationType can
     * store null.
     */
    private MapLocationType mapLocationType;

    public Location2(JSONObject json) throws JSONException {
        JSONObject innerJson = json.getJSONObject("Location");
        setItemId(JsonUtils.getStringOrNull(innerJson, "id"));
        setName(JsonUtils.getStringOrNull(innerJson, "name"));
        setLabel(JsonUtils.getStringOrNull(innerJson, "label"));
        String mapLocationTypeString = JsonUtils.getStringOrNull(innerJson, "map_location_type");
        // Any failure here is logged and replaced by STREET: a null string makes toUpperCase throw
        // NullPointerException and an unknown name makes valueOf throw IllegalArgumentException.
        // Example: "geo" becomes "GEO" and maps to GEO, while "satellite" is logged and yields
        // STREET.
        try {
            // Upper-casing with Locale.US keeps the conversion independent of the device's default
            // locale.
            mapLocationType = MapLocationType.valueOf(mapLocationTypeString.toUpperCase(Locale.US));
        } catch (Exception e) {
            Logger.error("Error parsing map location type in JSON for location: "
                    + name + ", type: " + mapLocationTypeString, e);
            mapLocationType = MapLocationType.STREET;
        }

        // Unlike the text fields, the coordinates are mandatory: getDouble throws JSONException
        // when a key is missing or its value cannot be converted to a number, and that aborts
        // construction.
        latitude = innerJson.getDouble("geo_latitude");
        longitude = innerJson.getDouble("geo_longitude");
        address = JsonUtils.getStringOrNull(innerJson, "address");
        postalCode = JsonUtils.getStringOrNull(innerJson, "postalcode");
        city = JsonUtils.getStringOrNull(innerJson, "city");

        // Kategorin är valfri.
        JSONObject topicJson = json.optJSONObject("Category");
        if (topicJson != null) {
            setCategoryName(JsonUtils.getStringOrNull(topicJson, "name"));
            setCategoryLabel(JsonUtils.getStringOrNull(topicJson, "label"));
        }
    }

    public static JobParser<Location2> getLoader() {
        if (loader == null) {
            // Created once on the first call and reused afterwards; "locations" is the name passed
            // to ComponentFactory, and each record goes through the constructor.
            loader = new ComponentFactory<Location2>("locations") {
                @Override
                public Location2 parseItem(JSONObject json) throws JSONException {
                    return new Location2(json);
                }
            };
        }
        return loader;
    }

    /**
     * Constant names are what map_location_type must match after upper-casing; adding a constant
     * lets that value parse instead of falling back to STREET.
     */
    public enum MapLocationType { GEO, STREET }

    @Override
    public void copyFrom(Location2 item) {
        setItemId(item.getId());
        setCategoryName(item.getLabel());
        setCategoryLabel(item.getCategoryLabel());
        setName(item.getName());
        setLabel(item.getPlaceLabel());
        setMapLocationType(item.getMapLocationType());
        setLatitude(item.getLatitude());
        setLongitude(item.getLongitude());
        setAddress(item.getAddress());
        setPostalCode(item.getPostalCode());
        setCity(item.getCity());
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String getLabel() {
        return categoryName;
    }

    public String getCategoryLabel() {
        return categoryLabel;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    @Override
    public String getId() {
        return itemId;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPlaceLabel() {
        return label;
    }

    public MapLocationType getMapLocationType() {
        return mapLocationType;
    }

    public String getName() {
        return name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCategoryLabel(String categoryLabel) {
        this.categoryLabel = categoryLabel;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMapLocationType(MapLocationType mapLocationType) {
        this.mapLocationType = mapLocationType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
