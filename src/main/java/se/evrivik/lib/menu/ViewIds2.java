package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class ViewIds2 {
    public static final int default_icon_corner_radius = R.integer.default_icon_corner_radius;
    public static final int widget_hide_threshold = R.integer.widget_hide_threshold;
    public static final int widget_show_threshold = R.integer.widget_show_threshold;
}
