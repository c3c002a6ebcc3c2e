package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class ColorIds {
    public static final int W = R.color.carouselNavigatorDivider;
    public static final int accessibilityTabIcon = R.color.accessibilityTabIcon;
    public static final int accessibilityTabIconSelected = R.color.accessibilityTabIconSelected;
    public static final int accessibilityTabText = R.color.accessibilityTabText;
    public static final int accessibilityTabTextSelected = R.color.accessibilityTabTextSelected;
    public static final int login_default = R.color.login_default;
    public static final int login_title = R.color.login_title;
    public static final int logout_default = R.color.logout_default;
    public static final int logout_title = R.color.logout_title;
    public static final int openingHourClosed = R.color.opening_hour_closed;
    public static final int openingHourDefault = R.color.opening_hour_default;
    public static final int openingHourTemporary = R.color.opening_hour_temporary;
    public static final int opening_hour_closed = R.color.opening_hour_closed;
    public static final int opening_hour_default = R.color.opening_hour_default;
    public static final int opening_hour_temporary = R.color.opening_hour_temporary;
    public static final int scenesBarText = R.color.scenesBarText;
    public static final int scenesBarTextSelected = R.color.scenesBarTextSelected;
    public static final int tab_icon_selected_tint = R.color.tab_icon_selected_tint;
    public static final int tab_icon_unselected_tint = R.color.tab_icon_unselected_tint;
}
