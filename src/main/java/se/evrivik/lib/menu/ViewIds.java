package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class ViewIds {
    public static final int address = R.id.address;
    public static final int categoryDivider = R.id.categoryDivider;
    public static final int categoryEmpty = R.id.categoryEmpty;
    public static final int categoryHeader = R.id.categoryHeader;
    public static final int categoryLabel = R.id.categoryLabel;
    public static final int categoryList = R.id.categoryList;
    public static final int category_label = R.id.category_label;
    public static final int category_label_frame = R.id.category_label_frame;
    public static final int contact_container = R.id.contact_container;
    public static final int contact_section = R.id.contact_section;
    public static final int content_scroll = R.id.content_scroll;
    public static final int days = R.id.days;
    public static final int emptyText = R.id.emptyText;
    public static final int empty_message = R.id.empty_message;
    public static final int hours = R.id.hours;
    public static final int information_container = R.id.information_container;
    public static final int itemGoToChild = R.id.itemGoToChild;
    public static final int itemLabel = R.id.itemLabel;
    public static final int itemText = R.id.itemText;
    public static final int list = R.id.list;
    public static final int location_button = R.id.location_button;
    public static final int location_container = R.id.location_container;
    public static final int location_section = R.id.location_section;
    public static final int map_fragment = R.id.map_fragment;
    public static final int opening_hour_container = R.id.opening_hour_container;
    public static final int opening_hour_section = R.id.opening_hour_section;
    public static final int text = R.id.text;
    public static final int title = R.id.title;
}
