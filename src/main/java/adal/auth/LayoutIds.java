package adal.auth;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class LayoutIds {
    public static final int messageLayout = R.layout.adal_login;
}
