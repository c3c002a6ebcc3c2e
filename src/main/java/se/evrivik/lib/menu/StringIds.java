package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class StringIds {
    public static final int address_format = R.string.address_format;
    public static final int categoriesUrl = R.string.categoriesUrl;
    public static final int category_url = R.string.categoriesUrl;
    public static final int closedHours = R.string.closedHours;
    public static final int contacts_url = R.string.contacts_url;
    public static final int information_url = R.string.information_url;
    public static final int loading = R.string.places_loading;
    public static final int locations_url = R.string.locations_url;
    public static final int marker_snippet_format = R.string.marker_snippet_format;
    public static final int noCategories = R.string.noCategories;
    public static final int noOpeningHours = R.string.noOpeningHours;
    public static final int no_category_content = R.string.no_category_content;
    public static final int openingHoursUrl = R.string.opening_hours_url;
    public static final int opening_hours_url = R.string.opening_hours_url;
    public static final int timeRange = R.string.timeRange;
}
