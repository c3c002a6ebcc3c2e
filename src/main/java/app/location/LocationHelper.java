package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * Finds the device's position through the LocationManager: a last known fix that is accurate and
 * recent enough is used at once, otherwise the enabled providers are asked for updates until one
 * is good enough.
 */
public class LocationHelper implements LocationListener {

    public interface Callback {
        void onLocation(Location location);

        void onFailure();
    }

    private final LocationManager manager;
    private final float maxAccuracy;
    private final long maxAgeMillis;
    private Callback callback;
    private Location location;
    private boolean started;

    /**
     * @param maxAccuracy the largest accepted accuracy radius, in metres
     * @param maxAgeSeconds the oldest accepted last known fix, in seconds
     */
    public LocationHelper(Context context, float maxAccuracy, int maxAgeSeconds) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.maxAccuracy = maxAccuracy;
        this.maxAgeMillis = maxAgeSeconds * 1000L;
        location = findLastKnown();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public Location getLocation() {
        return location;
    }

    /** True when at least one location provider is turned on. */
    public boolean isEnabled() {
        return manager != null && !manager.getProviders(true).isEmpty();
    }

    @SuppressLint("MissingPermission")
    public void start() {
        if (started || manager == null) {
            return;
        }
        started = true;
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
        }
    }

    public void stop() {
        if (started) {
            started = false;
            manager.removeUpdates(this);
        }
    }

    @SuppressLint("MissingPermission")
    private Location findLastKnown() {
        if (manager == null) {
            return null;
        }
        List<String> providers = manager.getProviders(true);
        for (String provider : providers) {
            Location last = manager.getLastKnownLocation(provider);
            if (isGood(last) && System.currentTimeMillis() - last.getTime() <= maxAgeMillis) {
                return last;
            }
        }
        return null;
    }

    private boolean isGood(Location candidate) {
        return candidate != null && (!candidate.hasAccuracy() || candidate.getAccuracy() <= maxAccuracy);
    }

    @Override
    public void onLocationChanged(Location changed) {
        if (isGood(changed)) {
            location = changed;
            if (callback != null) {
                callback.onLocation(changed);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (!isEnabled() && callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
