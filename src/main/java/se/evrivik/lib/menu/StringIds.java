package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class StringIds {
    public static final int authLoginReportFailed = R.string.authLoginReportFailed;
    public static final int authLoginReportUrl = R.string.authLoginReportUrl;
    public static final int authLogoutReportFailed = R.string.authLogoutReportFailed;
    public static final int authLogoutReportUrl = R.string.authLogoutReportUrl;
    public static final int authReportConnectionFailed = R.string.authReportConnectionFailed;
    public static final int auth_default_title = R.string.auth_default_title;
    public static final int auth_title = R.string.auth_title;
    public static final int auto_logged_out = R.string.auto_logged_out;
    public static final int connectivityDefault = R.string.connectivityDefault;
    public static final int connectivityTestMessage = R.string.connectivityTestMessage;
    public static final int invalid_credentials = R.string.invalid_credentials;
    public static final int logging_in = R.string.logging_in;
    public static final int logging_out = R.string.logging_out;
    public static final int login_cancelled = R.string.login_cancelled;
    public static final int login_info = R.string.login_info;
    public static final int login_label = R.string.login_label;
    public static final int login_plugin_missing = R.string.login_plugin_missing;
    public static final int noConnectivity = R.string.noConnectivity;
    public static final int no_connection = R.string.no_connection;
    public static final int password_label = R.string.password_label;
    public static final int register_plugin_missing = R.string.register_plugin_missing;
    public static final int register_text = R.string.register_text;
    public static final int register_word = R.string.register_word;
    public static final int remember_credentials = R.string.remember_credentials;
    public static final int server_error = R.string.server_error;
    public static final int statusServerError = R.string.statusServerError;
    public static final int statusTestMessage = R.string.statusTestMessage;
    public static final int statusUnauthorized = R.string.statusUnauthorized;
    public static final int statusUnreachable = R.string.statusUnreachable;
    public static final int testDialogTitle = R.string.testDialogTitle;
}
