package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DrawableIds {
    public static final int CPrimaryBackgroundResourceId = R.drawable.fav_primary_background;
    public static final int CPrimaryIndicatorResourceId = R.drawable.fav_primary_indicator;
    public static final int CSecondaryIndicatorResourceId = R.drawable.fav_secondary_indicator;
    public static final int DISCARD_PLACEHOLDER = R.drawable.ic_discard;
    public static final int FAV_ERROR = R.drawable.ic_fav_error;
    public static final int FAV_PLACEHOLDER = R.drawable.ic_favorite;
    public static final int ICON_DISCARD = R.drawable.ic_discard;
    public static final int ICON_FIXED = R.drawable.ic_fixed;
    public static final int activityDot = R.drawable.activity_dot;
    public static final int attachIcon = R.drawable.attach_icon;
    public static final int cameraIcon = R.drawable.camera_icon;
    public static final int galleryIcon = R.drawable.gallery_icon;
    public static final int locationIcon = R.drawable.location_icon;
    public static final int menuBackgroundFallback = R.drawable.menu_background_fallback;
    public static final int menuIconFallback = R.drawable.menu_icon_fallback;
    public static final int menuIconLoading = R.drawable.menu_icon_loading;
    public static final int modifyIcon = R.drawable.modify_icon;
    public static final int pickIcon = R.drawable.pick_icon;
    public static final int ICON_CHECK = R.drawable.ic_check;
    public static final int tab_icon_empty = R.drawable.tab_icon_empty;
    public static final int tab_icon_error = R.drawable.tab_icon_error;
}
