package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DrawableIds {
    public static final int tab_icon_empty = R.drawable.tab_icon_empty;
    public static final int tab_icon_error = R.drawable.tab_icon_error;
}
