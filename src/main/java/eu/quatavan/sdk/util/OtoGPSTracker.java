/*
 * Abstract Android Service and LocationListener that registers for location updates from one
 * provider, keeps the latest fix in static fields, and hands each new fix to a subclass as an
 * SdkLonLat. Callers construct it with a Context, call startService, and later call stopService to
 * unregister. Because the fix is static, getLocation returns the most recent fix received by any
 * instance, or null before one arrives.
 */
package eu.quatavan.sdk.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import eu.quatavan.sdk.model.SdkLonLat;

import java.util.Locale;

public abstract class OtoGPSTracker extends Service implements LocationListener {

    /**
     * These values are passed to requestLocationUpdates: at least 100 metres and 1000 * 60 = 60000
     * ms between updates.
     */
    private static final long MIN_DISTANCE_BW_UPDATES = 100;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    private static final String TAG = OtoGPSTracker.class.getCanonicalName();
    protected final Context mContext;
    /**
     * The location is shared by all instances. mLatitude and mLongitude are set only when a
     * provider starts, so they can lag behind mLocation.
     */
    static Location mLocation = null;
    static double mLatitude;
    static double mLongitude;
    protected LocationManager mLocationManager;

    public OtoGPSTracker(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tries the preferred provider, then GPS, then network, and stops at the first one that is
     * enabled. Returns false if none is enabled. A disabled preferred GPS is checked a second
     * time.
     */
    public boolean startService(String preferredProvider) {
        boolean status;
        if (preferredProvider != null && startServiceProvider(preferredProvider)) {
            status = true;
            Log.d(TAG, preferredProvider.toUpperCase(Locale.getDefault()) + " Location Enabled");
        } else if (startServiceProvider(LocationManager.GPS_PROVIDER)) {
            status = true;
            Log.d(TAG, "GPS Location Enabled");
        } else if (startServiceProvider(LocationManager.NETWORK_PROVIDER)) {
            status = true;
            Log.d(TAG, "Network Location Enabled");
        } else {
            status = false;
        }
        return status;
    }

    private boolean startServiceProvider(String providerName) {
        boolean status;
        if (mLocationManager.isProviderEnabled(providerName)) {
            Log.d(TAG, "GPS Location Enabled");
            mLocationManager.requestLocationUpdates(providerName, MIN_TIME_BW_UPDATES, MIN_DISTANCE_BW_UPDATES, this);
            // This overwrites mLocation even when the provider has no last fix, which can clear an
            // earlier one.
            mLocation = mLocationManager.getLastKnownLocation(providerName);
            if (mLocation != null) {
                mLatitude = mLocation.getLatitude();
                mLongitude = mLocation.getLongitude();
            }
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    public void stopService() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(OtoGPSTracker.this);
        }
    }

    public static SdkLonLat getLocation() {
        SdkLonLat mLonLat;
        if (mLocation != null) {
            mLonLat = new SdkLonLat(mLocation.getLongitude(), mLocation.getLatitude());
        } else {
            mLonLat = null;
        }
        return mLonLat;
    }

    public boolean canGetLocation() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("OtoGPStracker", "Location changed, lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
        // The fix is stored before the subclass callback runs, so getLocation already returns the
        // new position inside it.
        mLocation = location;
        onLocationChanged(new SdkLonLat(location.getLongitude(), location.getLatitude()));
    }

    public abstract void onLocationChanged(SdkLonLat position);

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
