package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DimenIds2 {
    public static final int accessibilityTabIconEmpty = R.drawable.accessibility_tab_icon_empty;
    public static final int accessibilityTabIconFailure = R.drawable.accessibility_tab_icon_failure;
    public static final int back = R.drawable.ic_back;
    public static final int contact_email = R.drawable.contact_email;
    public static final int contact_phone = R.drawable.contact_phone;
    public static final int contact_placeholder = R.drawable.contact_placeholder;
    public static final int home = R.drawable.ic_home;
    public static final int widgetBackground = R.drawable.widget_background;
    public static final int widgetBackgroundHorizontal = R.drawable.widget_background_horizontal;
    public static final int widgetBackgroundVertical = R.drawable.widget_background_vertical;
}
