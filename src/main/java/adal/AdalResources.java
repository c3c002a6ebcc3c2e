package adal;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class AdalResources {
    public static final int default_title = R.string.adal_default_title;
    public static final int title = R.string.adal_title;
}
