package app.support;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class ConnectivityStrings {
    public static final int cancel = R.string.cancel;
    public static final int message = R.string.connectivityMessage;
    public static final int settings = R.string.connectivitySettings;
    public static final int title = R.string.connectivityTitle;
}
