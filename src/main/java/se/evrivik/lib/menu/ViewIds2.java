package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class ViewIds2 {
    public static final int default_icon_corner_radius = R.integer.default_icon_corner_radius;
}
