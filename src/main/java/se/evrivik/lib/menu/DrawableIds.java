package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DrawableIds {
    public static final int attachIcon = R.drawable.attach_icon;
    public static final int cameraIcon = R.drawable.camera_icon;
    public static final int galleryIcon = R.drawable.gallery_icon;
    public static final int locationIcon = R.drawable.location_icon;
    public static final int modifyIcon = R.drawable.modify_icon;
    public static final int pickIcon = R.drawable.pick_icon;
    public static final int tab_icon_empty = R.drawable.tab_icon_empty;
    public static final int tab_icon_error = R.drawable.tab_icon_error;
}
