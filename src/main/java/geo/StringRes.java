package geo;

import se.torvatec.app.extern.R;

public final class StringRes {
    public static final int addressNotFound = R.string.geo_address_not_found;
    public static final int confirmAddressTitle = R.string.geo_confirm_address_title;
    public static final int confirmCancel = R.string.geo_confirm_cancel;
    public static final int confirmOk = R.string.geo_confirm_ok;
    public static final int locationSettingsCancel = R.string.geo_location_settings_cancel;
    public static final int locationSettingsMessage = R.string.geo_location_settings_message;
    public static final int locationSettingsOpen = R.string.geo_location_settings_open;
    public static final int locationSettingsTitle = R.string.geo_location_settings_title;
    public static final int lookupFailed = R.string.geo_lookup_failed;
    public static final int noPositionSelected = R.string.geo_no_position_selected;
    public static final int positionAddressNotFound = R.string.geo_position_address_not_found;
    public static final int searchingTitle = R.string.geo_searching_title;
}
