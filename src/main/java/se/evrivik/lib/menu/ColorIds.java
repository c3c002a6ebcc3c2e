package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class ColorIds {
    public static final int TEXT_COLOR = R.color.text_color;
    public static final int carouselNavigatorDivider = R.color.carouselNavigatorDivider;
    public static final int accessibilityTabIcon = R.color.accessibilityTabIcon;
    public static final int accessibilityTabIconSelected = R.color.accessibilityTabIconSelected;
    public static final int accessibilityTabText = R.color.accessibilityTabText;
    public static final int accessibilityTabTextSelected = R.color.accessibilityTabTextSelected;
    public static final int activityIndicatorBackground = R.color.activityIndicatorBackground;
    public static final int attachedTint = R.color.attachedTint;
    public static final int attachmentDialogTint = R.color.attachmentDialogTint;
    public static final int contact_icon_tint = R.color.contact_icon_tint;
    public static final int default_icon_background = R.color.default_icon_background;
    public static final int descriptionDefault = R.color.descriptionDefault;
    public static final int descriptionFavorite = R.color.descriptionFavorite;
    public static final int locationDialogTint = R.color.locationDialogTint;
    public static final int locationTint = R.color.locationTint;
    public static final int login_default = R.color.login_default;
    public static final int login_title = R.color.login_title;
    public static final int logout_default = R.color.logout_default;
    public static final int logout_title = R.color.logout_title;
    public static final int noLocationTint = R.color.noLocationTint;
    public static final int openingHourClosed = R.color.opening_hour_closed;
    public static final int openingHourDefault = R.color.opening_hour_default;
    public static final int openingHourTemporary = R.color.opening_hour_temporary;
    public static final int opening_hour_closed = R.color.opening_hour_closed;
    public static final int opening_hour_default = R.color.opening_hour_default;
    public static final int opening_hour_temporary = R.color.opening_hour_temporary;
    public static final int scenesBarText = R.color.scenesBarText;
    public static final int scenesBarTextSelected = R.color.scenesBarTextSelected;
    public static final int statusBarColor = R.color.statusBarColor;
    public static final int tab_icon_selected_tint = R.color.tab_icon_selected_tint;
    public static final int tab_icon_unselected_tint = R.color.tab_icon_unselected_tint;
    public static final int titleDefault = R.color.titleDefault;
    public static final int titleFavorite = R.color.titleFavorite;
    public static final int unattachedTint = R.color.unattachedTint;
}
