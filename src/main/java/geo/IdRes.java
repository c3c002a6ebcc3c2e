package geo;

import se.torvatec.app.extern.R;

public final class IdRes {
    public static final int addressEditText = R.id.addressEditText;
    public static final int addressInput = R.id.addressInput;
    public static final int confirmButton = R.id.confirmButton;
    public static final int locateButton = R.id.locateButton;
    public static final int mapTypeButton = R.id.mapTypeButton;
    public static final int mapView = R.id.mapView;
    public static final int zoomInButton = R.id.zoomInButton;
    public static final int zoomOutButton = R.id.zoomOutButton;
}
