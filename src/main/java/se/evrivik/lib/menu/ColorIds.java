package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class ColorIds {
    public static final int login_default = R.color.login_default;
    public static final int login_title = R.color.login_title;
    public static final int logout_default = R.color.logout_default;
    public static final int logout_title = R.color.logout_title;
}
