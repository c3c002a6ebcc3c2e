package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class DimenIds2 {
    public static final int back = R.drawable.ic_back;
    public static final int home = R.drawable.ic_home;
    public static final int l = R.drawable.fav_primary_indicator;
    public static final int r = R.drawable.fav_secondary_indicator;
    public static final int s = R.drawable.fav_primary_background;
}
