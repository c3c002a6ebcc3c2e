package se.evrivik.lib.geo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Logger;

import androidx.appcompat.app.AppCompatActivity;

import app.location.LocationValue;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import geo.IdRes;
import geo.LayoutRes;
import geo.StringRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.support.ConnectivityMonitor;

/**
 * Activity for selecting a location on a map and converting between coordinates and
 * addresses.
 * <ul>
 * <li>Data: optional initial location for the map, shown with zoom level 15.</li>
 * <li>String Extra: Address, the initial text of the address field.</li>
 * <li>The result is a PICK intent with the confirmed place as data and the
 * confirmed address in the Address extra.</li>
 * </ul>
 */
public class PickLocation extends AppCompatActivity implements View.OnClickListener {

    //- Private Members
    //==================================================================================================

    /**
     * The input text field
     */
    private EditText addressInput;

    /**
     * Button to center the map to current location
     */
    private ImageButton locateButton;

    /**
     * The google map view
     */
    private MapView mapView;

    private GoogleMap mapController;

    /**
     * Button to enable map type switch
     */
    private ImageButton mapTypeButton;

    /**
     * Zoom in button
     */
    private ImageButton zoomInButton;

    /**
     * Zoom out button
     */
    private ImageButton zoomOutButton;

    /**
     * Button to indicate that current point address should be used
     */
    private Button confirmButton;

    /**
     * Indicates that the location provider has already been requested
     */
    private boolean locationProviderRequested;

    private ConnectivityMonitor locationHelper;

    private FusedLocationProviderClient fusedLocationClient;

    private FusedLocationSource locationSource;

    /**
     * Indicates location to create by confirmation dialog
     */
    private LocationValue placeToConfirm;

    /**
     * The current address shown in the address input field
     */
    private String currentAddress;

    /**
     * Indicates initial position for the map
     */
    private LocationValue initialPlace;

    /**
     * The current position marker
     */
    private Marker marker;

    /**
     * Retained task fragment to perform address/coordinate lookup
     */
    private LookupTaskFragment lookupTask;

    //- Private Methods
    //==================================================================================================

    /**
     * Request and show location provider settings if the best provider is
     * disabled.
     * Only request the location provider if it has not been done before.
     */
    private void checkLocationProvider() {

        // Ask about the location provider at most once; the flag survives recreation through saved
        // state.
        if (locationProviderRequested) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);

        if (lm == null) {

            Logger.warn("Location system service not available!");

            return;
        }

        // Passing false considers disabled providers too, so a disabled best provider can be
        // detected and the user asked to enable it.
        String bestProvider = lm.getBestProvider(criteria, false);

        //
        // Check if location provider is disabled
        //

        if (bestProvider != null && !lm.isProviderEnabled(bestProvider)) {

            Logger.debug("Best location provider, '" + bestProvider + "', is disabled, asking user to enable it.");

            //
            // Location provider is disabled, ask user to enable it
            //

            locationProviderRequested = true;
            showDialogFragment(2);

        }

    }

    /**
     * Checks if any location source is enabled and shows dialog to user to
     * enable it if that is available and enabled.
     */
    private void checkLocationEnabled() {

        //
        // Skip check if no location helper is available
        //
        if (locationHelper == null) {
            return;
        }

        //
        // Skip check if data has already been requested
        //

        if (locationHelper.hasRequestedData()) {
            return;
        }

        //
        // Check if network location is enabled
        //
        if (locationHelper.hasConnectivityManager() && !locationHelper.computeOnlineState() && locationHelper .hasAvailableNetwork()) {
            // Dialog ids other than 1 and 2 are built by the location helper.
            showDialogFragment(100);
        }

    }

    /**
     * Initiates the map and configure listeners.
     */
    private void initMap(Bundle mapState) {

        //
        // Skip initialization if already initialized
        //

        if (mapController != null) {
            // Guards against a second initialization when the map controller has already been
            // delivered.
            return;
        }

        //
        // Create map view and load state
        //
        mapView = findViewById(IdRes.mapView);
        // Map state saved in onSaveInstanceState is handed to the view before the map is loaded;
        // null on a fresh start.
        mapView.onCreate(mapState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap controller) {

                mapController = controller;

                if (mapController != null) {

                    //
                    // Initialize location source
                    //
                    mapController.setLocationSource(locationSource);

                    //
                    // Configure UI
                    //
                    mapController.getUiSettings().setZoomControlsEnabled(false);
                    mapController.getUiSettings().setMyLocationButtonEnabled(false);

                    // My-location display is turned on only with at least coarse permission
                    // granted.
                    if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        mapController.setMyLocationEnabled(true);
                    }

                    //
                    // Set initial location
                    //

                    if (initialPlace != null) {

                        LatLng latLng = new LatLng(initialPlace.getLatitude(), initialPlace.getLongitude());

                        // A zoom of zero or less means none was given, so the camera uses the
                        // default of at least 15; otherwise the stored zoom is restored.
                        if (initialPlace.getZoom() <= 0f) {
                            animateCameraTo(latLng);
                        } else {
                            moveCameraToZoom(latLng, initialPlace.getZoom());
                        }

                        // A known address text is reused instead of running a new geocoder lookup,
                        // for instance after rotation.
                        if (currentAddress == null)
                            lookupAddressAt(latLng);
                        else
                            setAddressText(currentAddress);
                    }

                    //
                    // Set map click listener
                    //
                    mapController.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                        @Override
                        public void onMapClick(LatLng point) {

                            // Tapping the spot the marker already sits on does not repeat the move
                            // and lookup.
                            if (marker == null || !marker.getPosition().equals(point)) {
                                animateCameraTo(point);
                                lookupAddressAt(point);
                            }

                        }

                    });

                    //
                    // Update state of the zoom buttons
                    //
                    updateZoomButtons();
                }
            }
        });

    }


    /**
     * Request the current location to set proper initial zoom etc.
     */
    private void requestCurrentLocation() {

        fusedLocationClient
                .getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {

                    @Override
                    public void onSuccess(Location location) {

                        // The last known location may be null, for example when no fix has been
                        // made yet; then nothing moves.
                        if (location != null) {

                            //
                            // Zoom to current location
                            //

                            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

                            animateCameraTo(position);
                            lookupAddressAt(position);
                        }
                    }
                });
    }

    private boolean hasPermission(String permission) {
        return (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Place a marked on given point.
     *
     * @param position LatLng specifying where to place marker.
     */
    private void placeMarker(LatLng position) {
        if (mapView == null || mapController == null) {
            return;
        }

        if (marker == null) {
            // Anchor (0.5, 1) puts the bottom centre of the marker image on the point.
            marker = mapController.addMarker(new MarkerOptions().position(position).anchor(0.5f, 1f));
        } else {
            marker.setPosition(position);
        }
    }

    /**
     * Move camera to given location and zoom.
     *
     * @param target LatLng which indicates the new position of the camera
     * @param zoom   float indicating the new zoom.
     */
    private void moveCameraToZoom(LatLng target, float zoom) {

        if (mapView == null || mapController == null) {
            return;
        }

        placeMarker(target);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(target, zoom);
        mapController.moveCamera(update);
    }

    /**
     * Move the camera to the target. If the zoom level is less than 15,
     * the camera will be moved with zoom level 15 otherwise no zoom occurs.
     *
     * @param target LatLng indicating the new position of the camera.
     */
    private void animateCameraTo(LatLng target) {

        if (mapView == null || mapController == null) {
            return;
        }

        placeMarker(target);

        CameraUpdate update;

        // Example: at zoom 10 the camera jumps to zoom 15; at zoom 17 it keeps 17 and only
        // recenters.
        if (mapController.getCameraPosition().zoom < 15) {
            update = CameraUpdateFactory.newLatLngZoom(target, 15);
        } else {
            update = CameraUpdateFactory.newLatLng(target);
        }

        mapController.moveCamera(update);
    }

    /**
     * Enable or disable the zoom buttons depending on current zoom level.
     */
    private void updateZoomButtons() {

        if (mapView == null) {
            return;
        }

        if (mapController == null) {
            zoomInButton.setEnabled(false);
            zoomOutButton.setEnabled(false);
        } else {
            // Zoom out stops at level 1 and zoom in at the controller's maximum.
            boolean canZoomOut = mapController.getCameraPosition().zoom > 1;
            boolean canZoomIn = mapController.getCameraPosition().zoom < mapController.getMaxZoomLevel();
            zoomInButton.setEnabled(canZoomIn);
            zoomOutButton.setEnabled(canZoomOut);
        }
    }

    /**
     * Shows a dialog with the given id: 1 confirms the address, 2 asks to enable
     * the location provider, other ids are created by the location helper.
     *
     * @param dialogId the id of the dialog to show.
     */
    private void showDialogFragment(int dialogId) {

        DialogFragment dialog = null;

        switch (dialogId) {

            case 2:
                dialog = LocationSettingsDialog.newInstance();
                break;

            case 1:
                dialog = ConfirmAddressDialog.newInstance(currentAddress);
                break;

            default:
                // Any id other than 1 or 2 needs a non-null locationHelper, since it is
                // dereferenced here.
                dialog = locationHelper.createDialog(dialogId);
                break;
        }

        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), null);
        }

    }

    /**
     * Helper method to return the address back to the caller app and finish the
     * activity.
     *
     * @param address The user confirmed address string.
     */
    public void finishWithAddress(String address) {
        // placeToConfirm is set by the confirm button before dialog 1 is shown, and the result
        // data is its URI.
        Intent i = new Intent(Intent.ACTION_PICK, placeToConfirm.toUri());

        // An empty address returns the place without an Address extra.
        if (address.length() > 0) {
            i.putExtra("Address", address);
        }

        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onClick(View v) {

        // All buttons are ignored until the map controller has been delivered.
        if (mapView == null || mapController == null) {
            return;
        }

        int id = v.getId();

        if (id == IdRes.locateButton) {
            requestCurrentLocation();
        } else if (id == IdRes.mapTypeButton) {
            // Toggle between map type 2 (satellite) and 1 (normal)
            mapController.setMapType(mapController.getMapType() != 2 ? 2 : 1);
        } else if (id == IdRes.confirmButton) {

            if (marker == null) {
                Toast.makeText(this, StringRes.noPositionSelected, Toast.LENGTH_SHORT).show();
            } else {
                // The confirmed place stores the current camera zoom so it can be reopened at the
                // same view.
                placeToConfirm = new LocationValue(marker.getPosition().latitude, marker.getPosition().longitude,
                        mapController.getCameraPosition().zoom);
                currentAddress = addressInput.getText().toString();
                showDialogFragment(1);
            }
        } else if (id == IdRes.zoomInButton) {
            mapController.moveCamera(CameraUpdateFactory.zoomIn());
            updateZoomButtons();
        } else if (id == IdRes.zoomOutButton) {
            mapController.moveCamera(CameraUpdateFactory.zoomOut());
            updateZoomButtons();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Initialize map
        //

        MapsInitializer.initialize(this);

        setContentView(LayoutRes.pickLocation);

        //
        // Create helpers
        //

        locationHelper = ConnectivityMonitor.getInstance();

        //
        // Create task fragments
        //

        FragmentManager fragmentMgr = getSupportFragmentManager();

        // A retained task fragment may survive recreation; reuse it so running lookups still find
        // their host.
        lookupTask = (LookupTaskFragment)fragmentMgr.findFragmentByTag("TaskFragment");

        if (lookupTask == null) {
            lookupTask = new LookupTaskFragment();
            fragmentMgr.beginTransaction().add(lookupTask, "TaskFragment").commit();
        }

        //
        // Get widget references
        //
        addressInput = findViewById(IdRes.addressInput);

        zoomInButton = findViewById(IdRes.zoomInButton);
        zoomOutButton = findViewById(IdRes.zoomOutButton);

        locateButton = findViewById(IdRes.locateButton);

        mapTypeButton = findViewById(IdRes.mapTypeButton);

        confirmButton = findViewById(IdRes.confirmButton);

        //
        // Load saved state
        //

        if (savedInstanceState != null) {

            // Saved state takes priority over the launch intent, so user changes survive
            // recreation.
            placeToConfirm = savedInstanceState.getParcelable("PlaceToConfirm");

            currentAddress = savedInstanceState.getString("CurrentPointStr");

            locationProviderRequested = savedInstanceState.getBoolean("LocationProviderRequested");

            // NaN marks that no marker position was saved, since a marker may not have existed.
            double latitude = savedInstanceState.getDouble("Latitude", Double.NaN);
            double longitude = savedInstanceState.getDouble("Longitude", Double.NaN);

            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                initialPlace = new LocationValue(latitude, longitude);
            }

            //
            // Restore state of location helper
            //

            if (locationHelper != null) {
                locationHelper.restoreState(savedInstanceState);
            }

        } else {
            Uri initialLocation = getIntent().getData();

            if (initialLocation != null) {
                // A place given in the intent opens at zoom 15.
                initialPlace = new LocationValue(initialLocation, 15f);
            }

            currentAddress = getIntent().getStringExtra("Address");
        }

        // The map is initialized before locationSource is created; the ready callback comes later
        // and reads that field then.
        initMap(savedInstanceState != null ? savedInstanceState.getBundle("MapView") : null);

        //
        // Create last location provider
        //
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Created after the widgets are found, since its constructor disables the locate button.
        locationSource = new FusedLocationSource();

        //
        // Set listeners
        //

        addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                String q = v.getText().toString().trim();

                if (q.length() > 0) {
                    searchAddress(q);
                }

                // Returning true consumes the editor action even for an empty query.
                return true;
            }
        });

        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        mapTypeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

    }

    /**
     * Clears the current place to confirm after user cancel confirmation
     * dialog.
     */
    public void clearPlaceToConfirm() {
        placeToConfirm = null;
    }

    @Override
    public void onDestroy() {

        if (mapView != null) {
            mapView.onDestroy();
        }

        // locationSource is non-null here because onCreate always creates it.
        locationSource.release();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }


    /**
     * Lookup given query from the address input field in a background task and
     * move map to found place.
     * Shows an error message if the query is not found or could not be looked up.
     *
     * @param query The query to search for
     */
    public void searchAddress(String query) {
        new AddressLookupTask(getApplicationContext(), lookupTask, query).execute();
    }

    /**
     * Lookup given position and set text in address input field accordingly
     *
     * @param pos The position to lookup
     */
    public void lookupAddressAt(LatLng pos) {
        new CoordinateLookupTask(getApplicationContext(), lookupTask, pos).execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Updates stop while paused; onResume checks availability again before requesting them.
        locationSource.stopUpdates();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        locationSource.resumeUpdates();

        checkLocationEnabled();

        checkLocationProvider();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            Bundle b = new Bundle();
            mapView.onSaveInstanceState(b);
            outState.putBundle("MapView", b);
        }

        // Saved even when null so a dialog cancelled before rotation stays cleared.
        outState.putParcelable("PlaceToConfirm", placeToConfirm);

        outState.putString("CurrentPointStr", currentAddress);

        // Without a marker no coordinates are saved, and the NaN defaults in onCreate leave
        // initialPlace unset.
        if (marker != null) {
            outState.putDouble("Latitude", marker.getPosition().latitude);
            outState.putDouble("Longitude", marker.getPosition().longitude);
        }

        outState.putBoolean("LocationProviderRequested", locationProviderRequested);

        if (locationHelper != null) {
            locationHelper.saveState(outState);
        }

    }

    /**
     * Set current address found for the current location. The address text
     * view is updated with given text. Should be called from Main UI thread.
     *
     * @param addressText String to set to current address view.
     */
    public void setAddressText(String addressText) {
        currentAddress = addressText;
        addressInput.setText(currentAddress);
    }

    //- Internal Classes
    //==================================================================================================

    /**
     * Dialog asking the user to enable the disabled location provider
     */
    public static class LocationSettingsDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(StringRes.locationSettingsTitle).setMessage(StringRes.locationSettingsMessage)
                    .setPositiveButton(StringRes.locationSettingsOpen, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent gpsOptionsIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsOptionsIntent);
                        }
                    }).setNegativeButton(StringRes.locationSettingsCancel, null).create();
        }

        public static LocationSettingsDialog newInstance() {
            return new LocationSettingsDialog();
        }

    }

    /**
     * Dialog-fragment to confirm an address looked up by the geo coder. The
     * dialog can be cancelled.
     */
    public static class ConfirmAddressDialog extends DialogFragment {

        /**
         * Text field with found address.
         */
        public EditText addressEditText;

        /**
         * Hides soft keyboard shown when dialog is shown.
         *
         * @param input the text field. Used to get the window token to
         *              be able to hide the keyboard.
         */
        private void hideKeyboard(EditText input) {
            InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(
                    INPUT_METHOD_SERVICE);

            if (inputManager == null) {
                return;
            }

            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

        }

        /**
         * Creates a confirm address dialog instance for the given address.
         *
         * @param defaultAddress the default address to show in the dialog, may be null.
         * @return The newly created confirm address dialog.
         */
        public static ConfirmAddressDialog newInstance(String defaultAddress) {
            ConfirmAddressDialog dialog = new ConfirmAddressDialog();
            Bundle args = new Bundle();
            args.putString("defaultAddress", defaultAddress);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                    .setTitle(StringRes.confirmAddressTitle)
                    .setView(createContent(savedInstanceState))
                    .setNegativeButton(getString(StringRes.confirmCancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideKeyboard(addressEditText);
                            ((PickLocation)getActivity()).clearPlaceToConfirm();

                        }

                    }).setPositiveButton(getString(StringRes.confirmOk), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideKeyboard(addressEditText);

                            String address = addressEditText.getText().toString();

                            ((PickLocation)getActivity()).finishWithAddress(address);

                        }
                    }).create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // The edited text is saved so a rotation does not reset it to the default address.
            outState.putString("se.evrivik.lib.geo.PickLocation.ConfirmAddressDialog.AddressString", addressEditText.getText().toString());
            super.onSaveInstanceState(outState);
        }

        /**
         * Create content view for this dialog with a text field which lets the user
         * edit the address.
         *
         * @param savedInstanceState the saved state holding the edited address, may be null
         * @return The view to be used as content in the dialog
         */
        private View createContent(Bundle savedInstanceState) {
            Activity act = getActivity();
            LayoutInflater factory = act.getLayoutInflater();

            View content = factory.inflate(LayoutRes.confirmAddressDialog, null);

            // Set address edit text
            addressEditText = (EditText)content.findViewById(IdRes.addressEditText);

            addressEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            if (savedInstanceState != null) {
                // After recreation the edited text wins over the default address from the
                // arguments.
                addressEditText.setText(savedInstanceState.getString("se.evrivik.lib.geo.PickLocation.ConfirmAddressDialog.AddressString"));
            } else {
                addressEditText.setText(getArguments().getString("defaultAddress"));
            }

            return content;
        }
    }

    private class FusedLocationSource implements LocationSource {
        /**
         * Attached location change listener
         */
        private LocationSource.OnLocationChangedListener listener;
        /**
         * Default request of location updates
         */
        private final LocationRequest locationRequest;
        /**
         * Callback to handle location updates
         */
        private final LocationCallback locationCallback;
        /**
         * Indicates that updates has been paused
         */
        private boolean paused;
        /**
         * Listener for api availability check
         */
        private OnCompleteListener<Void> availabilityListener;

        /**
         * Create a new fused location source. Updates are requested by resumeUpdates().
         */
        public FusedLocationSource() {
            locationCallback = new LocationCallbackAdapter(this);
            locationRequest = createLocationRequest();

            // Disabled until first valid location is delivered.
            locateButton.setEnabled(false);
        }

        /**
         * Request a new location request with default properties.
         *
         * @return the newly created request instance.
         */
        private LocationRequest createLocationRequest() {
            // Updates are requested every 5 seconds; high accuracy only when fine permission is
            // granted.
            LocationRequest.Builder builder = new LocationRequest.Builder(5 * 1000);

            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                builder.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            return builder.build();
        }

        /**
         * Deliver given location to the map controller and unlock the locate
         * button if disabled.
         *
         * @param location The location to deliver.
         */
        public void deliverLocation(Location location) {
            // Locations still re-enable the locate button while paused, but are not passed to the
            // map.
            if (listener != null && !paused)
                listener.onLocationChanged(location);

            locateButton.setEnabled(true);
        }

        /**
         * Stop updates form the fused location client.
         */
        public void stopUpdates() {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            paused = true;
        }

        /**
         * Check API availability and request locations from the Fused LocationProvider.
         */
        public void resumeUpdates() {
            checkAvailability();
            // Availability is checked asynchronously; updates start in its completion listener,
            // not here.
            paused = false;
        }

        /**
         * Attach given location changed listener.
         *
         * @param locationChangedListener The listener to receive location updates.
         */
        @Override
        public void activate(LocationSource.OnLocationChangedListener locationChangedListener) {

            listener = locationChangedListener;

        }

        /**
         * Deactivate updates from this source.
         */
        @Override
        public void deactivate() {
            listener = null;
        }

        /**
         * Private handler to deliver locations to this source.
         */
        private class LocationCallbackAdapter extends LocationCallback {

            private final FusedLocationSource owner;

            LocationCallbackAdapter(FusedLocationSource owner) {
                this.owner = owner;
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Every location in the batch is delivered in order, so the last one decides the
                // map position.
                for (Location location : locationResult.getLocations()) {
                    owner.deliverLocation(location);
                }
            }
        }

        /**
         * Check the availability of Fused Location API.
         */
        private void checkAvailability() {
            GoogleApiAvailability.getInstance().checkApiAvailability(fusedLocationClient).addOnCompleteListener(getAvailabilityListener());
        }

        private OnCompleteListener<Void> getAvailabilityListener() {
            // One listener instance is created and reused on each resume.
            if (availabilityListener == null) {
                availabilityListener = new OnCompleteListener<Void>() {

                    @Override
                    public void onComplete(Task<Void> task) {

                        Exception e = task.getException();

                        if (e != null) {
                            Logger.error("Could not check api availability for FusedLocationProviderClient!", e);
                            return;
                        }

                        if (!paused && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                            // Only with no marker yet is the camera moved to the last location, so
                            // a user choice is not overridden.
                            if (marker == null) {
                                requestCurrentLocation();
                            }

                            // Updates arrive on the main looper, so deliverLocation may touch
                            // views directly.
                            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, getMainLooper());
                        }
                    }
                };
            }
            return availabilityListener;

        }

        /**
         * Release resources used by this source.
         */
        public void release() {
            deactivate();
        }
    }

    /**
     * Background task to lookup the position of given address query.
     */
    private static class AddressLookupTask extends AsyncTask<Void, Void, String> {

        private final LookupTaskFragment fragment;

        /**
         * The query string to be sent to
         * {@link Geocoder#getFromLocationName(String, int)}.
         */
        private final String query;

        private final Context context;

        /**
         * Found address, if any.
         */
        private Address resultAddress;

        /**
         * Constructs a new task used to lookup an address.
         *
         * @param query   the address to search for
         * @param context the context.
         */
        public AddressLookupTask(Context context, LookupTaskFragment fragment, String query) {
            this.fragment = fragment;
            this.query = query;
            // The application context is kept so the task does not hold the activity through a
            // rotation.
            this.context = context.getApplicationContext();
        }

        /**
         * Lookup the address.
         *
         * @return a human readable error message if lookup fails, or null if lookup was
         * successful
         */
        @Override
        protected String doInBackground(Void... arg0) {
            String error = null;

            try {

                Geocoder coder = new Geocoder(context);

                // At most one match is requested; it is discarded when it lacks coordinates.
                List<Address> foundAddresses = coder.getFromLocationName(query, 1);

                if (foundAddresses.isEmpty()) {
                    error = context.getString(StringRes.addressNotFound);
                } else {

                    Address address = foundAddresses.get(0);

                    if (address.hasLatitude() && address.hasLongitude()) {
                        resultAddress = address;
                    } else {
                        error = context.getString(StringRes.addressNotFound);
                    }

                }
            }

            catch (IOException e) {
                Logger.info("Could not lookup location '" + query + "'", e);
                error = context.getString(StringRes.lookupFailed);
            }

            return error;
        }

        /**
         * Update the current position of the map with the resulting address.
         *
         * @param error a human readable error message if lookup fails, or null if lookup was
         *              successful
         */
        @Override
        protected void onPostExecute(String error) {

            try {

                // The host is null while the activity is being recreated; the result is then
                // dropped but the dialog cleanup in finally still runs.
                PickLocation host = fragment.getAttachedHost();

                if (host == null) {
                    return;
                }

                if (error == null) {
                    host.animateCameraTo(new LatLng(resultAddress.getLatitude(), resultAddress.getLongitude()));
                } else {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }

            } finally {

                // The running flag is cleared before dismissing, so a dialog reshown after
                // recreation closes itself in its own resume.
                fragment.setTaskRunning("SearchingAddressDialog", false);

                SearchingDialog dialog = fragment.isAdded() ? (SearchingDialog)fragment.getParentFragmentManager().findFragmentByTag("SearchingAddressDialog") : null;

                // Dismiss only while the dialog is added, to avoid acting on a detached fragment.
                if (dialog != null && dialog.isAdded()) {
                    dialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            fragment.setTaskRunning("SearchingAddressDialog", true);
            // The dialog tag doubles as the task id, which SearchingDialog reads back to check
            // whether its task is still running.
            new SearchingDialog().show(fragment.getParentFragmentManager(), "SearchingAddressDialog");
        }

    }

    /**
     * A fragment retained while the activity is recreated, to keep track of
     * running lookup tasks so that their progress dialogs can be dismissed.
     */
    public static class LookupTaskFragment extends Fragment {

        /**
         * Attached host class
         */
        private PickLocation host;

        /**
         * Task ids here are the dialog tags; each is kept once however often it is started.
         */
        private final ArrayList<String> runningTasks = new ArrayList<>();

        /**
         * Removes host reference.
         */
        @Override
        public void onDetach() {
            super.onDetach();

            // Cleared on detach so finishing tasks never call into a destroyed activity.
            host = null;
        }

        /**
         * Set running state of given task id.
         *
         * @param taskId The id of the task to specify running state
         * @param running The new running state to set.
         */
        public void setTaskRunning(String taskId, boolean running) {
            if (running) {
                if (!runningTasks.contains(taskId)) {
                    runningTasks.add(taskId);
                }
            } else {
                runningTasks.remove(taskId);
            }
        }

        /**
         * Attaches host reference.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host must be a PickLocation; any other context throws a ClassCastException.
            host = (PickLocation)context;
        }

        /**
         * Enables retaining of this fragment through activity instances.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained across recreation so the running task list and the references held by tasks
            // stay valid.
            setRetainInstance(true);
        }

        /**
         * Returns the reference to the attached host.
         */
        public PickLocation getAttachedHost() {
            return host;
        }

        public boolean isTaskRunning(String taskId) {
            return runningTasks.contains(taskId);
        }

    }

    /**
     * Background class to lookup an address from given position coordinates.
     */
    private static class CoordinateLookupTask extends AsyncTask<Void, Void, String> {

        private final LookupTaskFragment fragment;

        /**
         * The position to search
         */
        private final LatLng position;

        private final Context context;

        /**
         * The address for the found coordinates, if any.
         *
         */
        private String resultAddressText;

        /**
         * Constructs a new task used to lookup address from coordinates.
         *
         * @param context  the application context.
         * @param position The position to search for.
         */
        public CoordinateLookupTask(Context context, LookupTaskFragment fragment, LatLng position) {
            this.fragment = fragment;
            this.position = position;
            this.context = context.getApplicationContext();
        }

        /**
         * Lookup the address of stored coordinates.
         *
         * @return a human readable error message if lookup fails, or null if
         * lookup was successful
         */
        @Override
        protected String doInBackground(Void... arg0) {
            String error = null;
            try {

                Geocoder coder = new Geocoder(context);

                List<Address> foundAddresses = coder.getFromLocation(position.latitude,
                        position.longitude, 1);

                if (foundAddresses.isEmpty()) {
                    error = context.getString(StringRes.positionAddressNotFound);
                } else {

                    StringBuilder addressStr = new StringBuilder();

                    Address address = foundAddresses.get(0);

                    // The max line index is inclusive; example: lines 0 and 1 give "line0, line1".
                    // An index of -1 gives an empty text.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (addressStr.length() > 0) {
                            addressStr.append(", ");
                        }

                        addressStr.append(address.getAddressLine(i));
                    }

                    resultAddressText = addressStr.toString();

                }
            }

            catch (IOException e) {
                Logger.info("Could not lookup position '" + position + "'", e);
                error = context.getString(StringRes.lookupFailed);
            }

            return error;
        }

        /**
         * Update the address edit view if successful, or show a toast with error.
         *
         * @param error a human readable error message if lookup fails, or null if
         *              lookup was successful
         */
        @Override
        protected void onPostExecute(String error) {

            try {

                PickLocation host = fragment.getAttachedHost();

                if (host == null) {
                    return;
                }

                if (error == null) {
                    host.setAddressText(resultAddressText);
                } else {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
            } finally {
                fragment.setTaskRunning("SearchingCoordinateDialog", false);

                SearchingDialog dialog = fragment.isAdded() ? (SearchingDialog)fragment.getParentFragmentManager().findFragmentByTag("SearchingCoordinateDialog") : null;

                if (dialog != null && dialog.isAdded()) {
                    dialog.dismiss();
                }

            }
        }

        @Override
        protected void onPreExecute() {

            fragment.setTaskRunning("SearchingCoordinateDialog", true);

            new SearchingDialog().show(fragment.getParentFragmentManager(), "SearchingCoordinateDialog");
        }

    }

    /**
     * Progress dialog shown while a lookup is running.
     */
    public static class SearchingDialog extends DialogFragment {

        /**
         * Dismisses this dialog if its lookup task is no longer running.
         */
        @Override
        public void onResume() {
            super.onResume();
            LookupTaskFragment task = (LookupTaskFragment)getParentFragmentManager().findFragmentByTag("TaskFragment");
            // The fragment tag equals the task id, so a dialog restored after its task finished
            // dismisses itself.
            if (task != null && !task.isTaskRunning(getTag())) {
                dismiss();
            }
        }

        /**
         * Create progressbar dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(StringRes.searchingTitle);

            // Not cancelable: it closes only when its lookup finishes.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

    }
}
