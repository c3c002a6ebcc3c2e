package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DimenIds {
    public static final int MAP_PADDING = R.dimen.map_padding;
}
