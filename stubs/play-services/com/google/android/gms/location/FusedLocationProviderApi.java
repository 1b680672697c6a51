/*
 * Stand-in for Google Play services' fused location provider (the real one is a service of the
 * Play services app, which cannot run here). Backed by Android's LocationManager of the client's
 * context: the last location is the newest last-known fix of the GPS and network providers, and
 * updates come from both providers, whatever the priority, on the main looper. Robolectric lets a
 * test set these providers' locations.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location last = null;
        for (String provider : providers(locationManager)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * A listener asking again replaces its earlier request.
     */
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager locationManager = locationManager(client);
        android.location.LocationListener providerListener = listener::onLocationChanged;
        for (String provider : providers(locationManager)) {
            locationManager.requestLocationUpdates(provider, request.mInterval, 0, providerListener, Looper.getMainLooper());
        }
        mListeners.put(listener, providerListener);
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener providerListener = mListeners.remove(listener);
        if (providerListener != null) {
            locationManager(client).removeUpdates(providerListener);
        }
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The GPS and network providers the device has.
     */
    static List<String> providers(LocationManager locationManager) {
        List<String> providers = new ArrayList<>(locationManager.getAllProviders());
        providers.retainAll(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER));
        return providers;
    }
}
