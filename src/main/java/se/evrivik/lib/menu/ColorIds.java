package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class ColorIds {
    public static final int openingHourClosed = R.color.opening_hour_closed;
    public static final int openingHourDefault = R.color.opening_hour_default;
    public static final int openingHourTemporary = R.color.opening_hour_temporary;
    public static final int opening_hour_closed = R.color.opening_hour_closed;
    public static final int opening_hour_default = R.color.opening_hour_default;
    public static final int opening_hour_temporary = R.color.opening_hour_temporary;
}
