package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class LayoutIds {
    public static final int auth_generator = R.layout.auth_generator;
    public static final int b0 = R.layout.carousel_navigator_button;
    public static final int businessHours = R.layout.business_hours;
    public static final int categoriesFragment = R.layout.categories_fragment;
    public static final int categoryItem = R.layout.category_item;
    public static final int category_contents = R.layout.category_contents;
    public static final int category_map = R.layout.category_map;
    public static final int feed_picker_fragment = R.layout.feed_picker_fragment;
    public static final int feed_picker_item = R.layout.feed_picker_item;
    public static final int fragment_header = R.layout.fragment_header;
    public static final int fragment_widget_tab_page = R.layout.fragment_widget_tab_page;
    public static final int fragment_widget_tabs = R.layout.fragment_widget_tabs;
    public static final int fragment_widget_tabs_accessible = R.layout.fragment_widget_tabs_accessible;
    public static final int fragment_widget_tabs_scenes = R.layout.fragment_widget_tabs_scenes;
    public static final int httpAuthDialog = R.layout.http_auth_dialog;
    public static final int information_item = R.layout.information_item;
    public static final int jsPromptDialog = R.layout.js_prompt_dialog;
    public static final int lay_carousel = R.layout.lay_carousel;
    public static final int lay_widget_carousel_page = R.layout.lay_widget_carousel_page;
    public static final int location_item = R.layout.location_item;
    public static final int login = R.layout.login;
    public static final int login_start_screen = R.layout.login_start_screen;
    public static final int logout = R.layout.logout;
    public static final int news_details_fragment = R.layout.news_details_fragment;
    public static final int news_fragment = R.layout.news_fragment;
    public static final int news_item = R.layout.news_item;
    public static final int openingHourItem = R.layout.opening_hour_item;
    public static final int opening_hour_item = R.layout.opening_hour_item;
    public static final int widget_accessibility_tab_bar_button = R.layout.widget_accessibility_tab_bar_button;
    public static final int widget_fragment = R.layout.widget_fragment;
    public static final int widget_frame = R.layout.widget_frame;
    public static final int widget_layout_fragment = R.layout.widget_layout_fragment;
    public static final int widget_scenes_bar_button = R.layout.widget_scenes_bar_button;
    public static final int widget_tab_bar_button = R.layout.widget_tab_bar_button;
}
