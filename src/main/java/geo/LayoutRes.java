package geo;

import se.torvatec.app.extern.R;

public final class LayoutRes {
    public static final int confirmAddressDialog = R.layout.confirm_address_dialog;
    public static final int pickLocation = R.layout.pick_location;
}
