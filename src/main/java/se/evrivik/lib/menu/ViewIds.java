package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class ViewIds {
    public static final int cancel = R.id.cancel;
    public static final int clear_credentials = R.id.clear_credentials;
    public static final int generate_button = R.id.generate_button;
    public static final int info_text = R.id.info_text;
    public static final int login_button = R.id.login_button;
    public static final int login_popup = R.id.login_popup;
    public static final int login_popup_close = R.id.login_popup_close;
    public static final int login_popup_container = R.id.login_popup_container;
    public static final int logout_button = R.id.logout_button;
    public static final int password = R.id.password;
    public static final int password_label = R.id.password_label;
    public static final int progressBar = R.id.progressBar;
    public static final int register_link = R.id.register_link;
    public static final int remember_credentials = R.id.remember_credentials;
    public static final int statusText = R.id.statusText;
    public static final int title = R.id.title;
    public static final int username = R.id.username;
    public static final int username_label = R.id.username_label;
}
