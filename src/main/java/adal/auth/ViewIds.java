package adal.auth;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class ViewIds {
    public static final int fragmentContainer = R.id.fragmentContainer;
}
