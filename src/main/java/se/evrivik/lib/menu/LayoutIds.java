package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class LayoutIds {
    public static final int auth_generator = R.layout.auth_generator;
    public static final int login = R.layout.login;
    public static final int login_start_screen = R.layout.login_start_screen;
    public static final int logout = R.layout.logout;
}
