package se.evrivik.lib.menu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

import app.plugin.PluginInfo;
import app.support.RequestCodeRegistry;

/**
 * This fragment presents a map view.
 */
public abstract class BaseMapFragment<T extends PluginInfo> extends BasePluginFragment<T> implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    /**
     * The request code used when asking the user to resolve the location settings.
     */
    private static final int REQUEST_LOCATION_SETTINGS = RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.BaseMapFragment.RequestLocationSettings");

    /**
     * Permissions required to get the location.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * The request id of the location permissions request.
     */
    protected static final int REQUEST_LOCATION_PERMISSIONS =
            RequestCodeRegistry.codeFor("se.evrivik.lib.mfr.BaseMapFragment.RequestLocationPermissions");
    /**
     * The bounds to fit the map to.
     */
    protected LatLngBounds bounds;
    /**
     * A flag which is true once the location settings have been checked.
     */
    protected boolean hasAskedForLocation;
    /**
     * The location client.
     */
    protected FusedLocationProviderClient locationClient;
    /**
     * THe users current location.
     */
    protected LatLng myLocation;
    /**
     * Padding used when fitting the bounds.
     */
    protected int padding;
    /**
     * The map.
     */
    protected GoogleMap map;

    /**
     * True if permission request has been called.
     */
    private boolean hasAskedForPermissions;

    /**
     * Zoom out to the default zoom if the camera is zoomed in further than that.
     *
     * @param animate True to animate the camera.
     */
    private void moveCamera(final boolean animate) {
        // Only zooms out: a camera already at or below the default zoom (15 by default) is left as
        // it is, so fitting wide bounds is never undone by zooming in.
        if (map.getCameraPosition().zoom > getDefaultZoom()) {
            CameraUpdate update = CameraUpdateFactory.zoomTo(getDefaultZoom());
            if (animate)
                map.animateCamera(update);
            else
                map.moveCamera(update);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four keys must match the ones read back in onCreate; renaming one on either side
        // silently loses that value after recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean("se.evrivik.lib.mfr.BaseMapFragment.HasAskedForLocation", hasAskedForLocation);
        outState.putParcelable("se.evrivik.lib.mfr.BaseMapFragment.LatLngBounds", bounds);
        outState.putParcelable("se.evrivik.lib.mfr.BaseMapFragment.MyLocation", myLocation);
        outState.putBoolean("se.evrivik.lib.mfr.BaseMapFragment.HasAskedForPermissions", hasAskedForPermissions);
    }

    @Override
    public void onPermissionsResult(Map<String, Boolean> permissions, int requestCode) {
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            Boolean granted;
            Boolean fineGranted = permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);
            Boolean coarseGranted = permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Either permission is enough, matching hasLocationPermission; a missing entry in the
            // result map counts as denied rather than throwing on unboxing.
            granted = (coarseGranted != null && coarseGranted) || (fineGranted != null && fineGranted);
            if (granted) {
                requestLocationUpdates();
                requestLocation();
            }
            // The map may not be ready yet when the result arrives; onMapReady applies the
            // permission state itself later through enableMyLocation.
            if (map != null)
                map.setMyLocationEnabled(granted);
        } else {
            super.onPermissionsResult(permissions, requestCode);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Called before enableMyLocation so that any options from createLocationCallbackOptions
        // are set on the map first.
        map.setInfoWindowAdapter(createLocationCallbackOptions());
        enableMyLocation(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnInfoWindowClickListener(this);
    }

    /**
     * Return the object that is passed to the map when it is ready.
     *
     * @return Return the object passed to the map, null by default.
     */
    public GoogleMap.InfoWindowAdapter createLocationCallbackOptions() {
        return null;
    }

    /**
     * Check the location settings once and ask the user to resolve them if needed.
     */
    protected void requestLocationUpdates() {
        // Runs at most once per fragment; the flag is saved in the instance state, so a recreated
        // fragment does not ask the user again.
        if (hasAskedForLocation)
            return;
        Context context = getContext();
        if (context == null)
            return;
        // Set before the asynchronous check starts, so a second call made while the check is still
        // running returns early.
        hasAskedForLocation = true;

        // The interval is in milliseconds, so 10000 asks for an update about every 10 seconds at
        // balanced power accuracy.
        LocationRequest locationRequest = new LocationRequest.Builder(10000)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .build();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(settingsRequest);
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse result) {
                enableMyLocation(true);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Only a resolvable failure opens the system dialog; other failures leave my
                // location as it is, with no message to the user.
                if (exception instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException ex = (ResolvableApiException) exception;
                        IntentSender intent = ex.getResolution().getIntentSender();
                        startIntentSenderForResult(intent, REQUEST_LOCATION_SETTINGS, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException ignore) {
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled settings dialog turns my location off; RESULT_OK turns it on only if a
        // location permission is also held.
        if (requestCode == REQUEST_LOCATION_SETTINGS)
            enableMyLocation(resultCode == Activity.RESULT_OK);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Enable or disable my location.
     *
     * @param enabled True to enable my location.
     */
    @SuppressLint("MissingPermission")
    protected void enableMyLocation(boolean enabled) {
        if (map != null) {
            if (enabled) {
                // Never enables my location on the map without a granted permission, whatever the
                // caller asks for.
                if (!hasLocationPermission())
                    enabled = false;
            }
            map.setMyLocationEnabled(enabled);
        }
    }

    /**
     * Fit the map bounds.
     *
     * @param map     The map to move.
     * @param animate True to animate the fitting.
     */
    protected void fitBounds(final GoogleMap map, final boolean animate) {
        // With neither bounds nor a location there is nothing to fit, so the camera is left where
        // it is.
        if ((bounds == null) && (myLocation == null))
            return;

        LatLngBounds.Builder builder = LatLngBounds.builder();

        // Both corners of the stored bounds are included, so the fitted area always covers the old
        // bounds plus the user's position.
        if (bounds != null)
            builder.include(bounds.northeast).include(bounds.southwest);
        if (myLocation != null)
            builder.include(myLocation);
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        if (animate) {
            // The zoom limit is applied only after the animation finishes; a cancelled animation
            // skips it.
            map.animateCamera(update, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    moveCamera(animate);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            map.moveCamera(update);
            moveCamera(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores what onSaveInstanceState saved; the location client and padding are set up again on every
        // creation because they are not saved.
        if (savedInstanceState != null) {
            bounds = savedInstanceState.getParcelable("se.evrivik.lib.mfr.BaseMapFragment.LatLngBounds");
            hasAskedForLocation = savedInstanceState.getBoolean("se.evrivik.lib.mfr.BaseMapFragment.HasAskedForLocation");
            myLocation = savedInstanceState.getParcelable("se.evrivik.lib.mfr.BaseMapFragment.MyLocation");
            hasAskedForPermissions = savedInstanceState.getBoolean("se.evrivik.lib.mfr.BaseMapFragment.HasAskedForPermissions");
        }

        locationClient = LocationServices.getFusedLocationProviderClient(MfrApplication.getInstance());
        padding = getResources().getDimensionPixelOffset(DimenIds.MAP_PADDING);
    }

    /**
     * Request location
     */
    @SuppressLint("MissingPermission")
    protected void requestLocation() {
        // Without a permission, this asks for one; onPermissionsResult then calls this method
        // again once access is granted.
        if (hasLocationPermission()) {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last known location can be null, for example when no fix exists yet;
                    // nothing changes in that case.
                    if (location != null && map != null) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        myLocation = latLng;
                        if (bounds != null) {
                            // The bounds grow to include the user, so later fits keep showing the
                            // position even when it lies outside the first bounds.
                            bounds = bounds.including(latLng);
                            fitBounds(map, true);
                        } else
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getDefaultZoom()));
                    }
                }
            });
        } else {
            requestPermissionsWithoutRationaleOrSettings(getLocationPermissions(), REQUEST_LOCATION_PERMISSIONS);
        }
    }

    /**
     * Test if the user has granted permissions to access the device location
     *
     * @return Return true if the user has granted permissions to access the device location
     */
    protected boolean hasLocationPermission() {
        return hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Return the default zoom.
     *
     * @return Return the default zoom to set when there are no bounds of a single point to use.
     */
    protected float getDefaultZoom() {
        // Sub classes can override this; it sets both the zoom used for a single point and the
        // upper zoom limit in moveCamera.
        return 15.0f;
    }

    /**
     * Return the permissions requires to get the location.
     *
     * @return Return the permissions requires to get the location.
     */
    protected String[] getLocationPermissions() {
        return LOCATION_PERMISSIONS;
    }
}
