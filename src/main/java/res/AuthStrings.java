package res;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class AuthStrings {
    public static final int fullNameFormat = R.string.adal_full_name;
    public static final int loginProgressMessage = R.string.adal_login_progress;
    public static final int logoutMessage = R.string.adal_logout_message;
    public static final int titleLogin = R.string.adal_title_login;
    public static final int titleLogout = R.string.adal_title_logout;
}
