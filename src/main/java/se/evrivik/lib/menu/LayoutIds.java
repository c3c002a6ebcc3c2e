package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class LayoutIds {
    public static final int businessHours = R.layout.business_hours;
    public static final int categoriesFragment = R.layout.categories_fragment;
    public static final int categoryItem = R.layout.category_item;
    public static final int category_contents = R.layout.category_contents;
    public static final int category_map = R.layout.category_map;
    public static final int information_item = R.layout.information_item;
    public static final int location_item = R.layout.location_item;
    public static final int openingHourItem = R.layout.opening_hour_item;
    public static final int opening_hour_item = R.layout.opening_hour_item;
}
