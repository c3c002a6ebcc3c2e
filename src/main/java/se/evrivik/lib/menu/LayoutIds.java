package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class LayoutIds {
    public static final int BASE = R.layout.base_layout;
    public static final int J0 = R.layout.setting_spinner;
    public static final int K0 = R.layout.setting_spinner_dropdown;
    public static final int L0 = R.layout.setting_spinner_item;
    public static final int LIST = R.layout.plugin_list;
    public static final int LIST_ITEM = R.layout.plugin_list_item;
    public static final int SETTING_LIST_ITEM = R.layout.setting_list_item;
    public static final int LIST_WIDGET = R.layout.plugin_list_widget;
    public static final int PLUGIN_GRID = R.layout.plugin_grid;
    public static final int PLUGIN_GRID_ITEM = R.layout.plugin_grid_item;
    public static final int POPUP_ANCHOR = R.layout.setting_popup_anchor;
    public static final int POPUP_CONTENT = R.layout.setting_popup_content;
    public static final int Q0 = R.layout.setting_text;
    public static final int SETTING_ITEM = R.layout.setting_item;
    public static final int SLIDER_SETTING = R.layout.setting_slider;
    public static final int W = R.layout.pick_favorites;
    public static final int X = R.layout.pick_favorites_item;
    public static final int aboutFragment = R.layout.about_fragment;
    public static final int aboutItem = R.layout.about_item;
    public static final int homeScreenHeader = R.layout.home_screen_header;
    public static final int mainActivity = R.layout.main_activity;
    public static final int pluginBgList = R.layout.plugin_bg_list;
    public static final int pluginBgListItem = R.layout.plugin_bg_list_item;
    public static final int settingsList = R.layout.settings_list;
    public static final int settings_fragment = R.layout.settings_fragment;
    public static final int sideMenuHeaderItem = R.layout.side_menu_header_item;
    public static final int sideMenuPluginItem = R.layout.side_menu_plugin_item;
}
