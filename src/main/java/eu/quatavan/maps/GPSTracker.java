package eu.quatavan.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.util.ViewHelper;

/**
 * Listens for the device position through the LocationManager and hands every fix to
 * onLocationChanged(LatLng). Callers that need one fix stop the tracker in that callback. When no
 * provider can be used (all disabled, or no location permission), onLocationChanged(null) is
 * called at once. The last fix of any tracker is kept for getLastLocation().
 */
public abstract class GPSTracker {

    private static final String TAG = GPSTracker.class.getCanonicalName();

    private static final long MIN_TIME_BW_UPDATES = 0;
    private static final float MIN_DISTANCE_BW_UPDATES = 0;

    /**
     * Shared by every tracker, so the static getLastLocation can answer without an instance.
     */
    private static LatLng sLastLocation;

    private final LocationManager mLocationManager;

    /**
     * The view replaced by a progress bar until the tracker is stopped; null when none.
     */
    private View mProgressView;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sLastLocation = new LatLng(location.getLatitude(), location.getLongitude());
            GPSTracker.this.onLocationChanged(sLastLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public GPSTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the last fix seen by any tracker, or null when there was none yet.
     */
    public static LatLng getLastLocation() {
        return sLastLocation;
    }

    /**
     * Shows a progress bar in place of the given view until stopService is called.
     */
    public GPSTracker showProgressBarFor(View view) {
        // A tracker started again keeps one bar only.
        hideProgressBarFor(mProgressView);
        mProgressView = view;
        ViewHelper.showProgressBarForView(view);
        return this;
    }

    public static void hideProgressBarFor(View view) {
        ViewHelper.hideProgressBarForView(view);
    }

    /**
     * Registers for updates from the GPS and network providers that are enabled; fixes from both
     * are delivered. Starting a running tracker again keeps one registration per provider.
     */
    public void startService() {
        boolean started = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // With coarse permission only, the GPS provider is refused while the network one works.
            try {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_BW_UPDATES, mLocationListener, Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "startService: no permission for " + provider, e);
            }
        }
        if (!started) {
            onLocationChanged(null);
        }
    }

    /**
     * Stops the updates and removes the progress bar shown by showProgressBarFor.
     */
    public void stopService() {
        mLocationManager.removeUpdates(mLocationListener);
        hideProgressBarFor(mProgressView);
        mProgressView = null;
    }

    /**
     * Called on the main thread with each fix, or with null when no provider could be used.
     */
    public abstract void onLocationChanged(LatLng location);
}
