package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class LayoutIds {
    public static final int b0 = R.layout.carousel_navigator_button;
    public static final int feed_picker_fragment = R.layout.feed_picker_fragment;
    public static final int feed_picker_item = R.layout.feed_picker_item;
    public static final int fragment_header = R.layout.fragment_header;
    public static final int fragment_widget_tab_page = R.layout.fragment_widget_tab_page;
    public static final int fragment_widget_tabs = R.layout.fragment_widget_tabs;
    public static final int fragment_widget_tabs_accessible = R.layout.fragment_widget_tabs_accessible;
    public static final int fragment_widget_tabs_scenes = R.layout.fragment_widget_tabs_scenes;
    public static final int httpAuthDialog = R.layout.http_auth_dialog;
    public static final int jsPromptDialog = R.layout.js_prompt_dialog;
    public static final int lay_carousel = R.layout.lay_carousel;
    public static final int lay_widget_carousel_page = R.layout.lay_widget_carousel_page;
    public static final int news_details_fragment = R.layout.news_details_fragment;
    public static final int news_fragment = R.layout.news_fragment;
    public static final int news_item = R.layout.news_item;
    public static final int widget_accessibility_tab_bar_button = R.layout.widget_accessibility_tab_bar_button;
    public static final int widget_fragment = R.layout.widget_fragment;
    public static final int widget_frame = R.layout.widget_frame;
    public static final int widget_layout_fragment = R.layout.widget_layout_fragment;
    public static final int widget_scenes_bar_button = R.layout.widget_scenes_bar_button;
    public static final int widget_tab_bar_button = R.layout.widget_tab_bar_button;
}
