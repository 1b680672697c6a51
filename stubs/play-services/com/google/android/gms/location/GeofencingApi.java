/*
 * Stand-in for Google Play services' geofencing service (the real one is a service of the Play
 * services app, which cannot run here). It keeps the fences it is given, by request id, with the
 * PendingIntent of each, and watches the GPS and network providers of Android's LocationManager
 * (which Robolectric lets a test set) while any fence is kept. When a location crosses a fence's
 * circle in a direction the fence asked for, the PendingIntent is sent with the extras that
 * GeofencingEvent.fromIntent reads. The first location seen for a fence counts as entering it
 * only when the request had INITIAL_TRIGGER_ENTER; being outside at first is no transition.
 * Expired fences are dropped. When the network provider is turned off, every fence is dropped and
 * each PendingIntent gets an event with GEOFENCE_NOT_AVAILABLE, as the real service does; the app
 * must add them again. The fences live in this process only; a new application context (a new
 * process, or a new Robolectric test) starts with none.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingApi {

    private static final String TAG = "GeofencingApi";

    private final Map<String, Fence> mFences = new LinkedHashMap<>();
    private final android.location.LocationListener mProviderListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                dropAll();
            }
        }
    };
    private Context mContext;
    private LocationManager mLocationManager;

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        use(client);
        long now = SystemClock.elapsedRealtime();
        for (Geofence geofence : request.mGeofences) {
            CircularGeofence circle = (CircularGeofence) geofence;
            boolean initialEnter = (request.mInitialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
            mFences.put(circle.mRequestId, new Fence(circle, pendingIntent, now, initialEnter));
        }
        for (String provider : FusedLocationProviderApi.providers(mLocationManager)) {
            mLocationManager.requestLocationUpdates(provider, 0, 0, mProviderListener, Looper.getMainLooper());
        }
        Location last = LocationServices.FusedLocationApi.getLastLocation(client);
        if (last != null) {
            onLocation(last);
        }
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        use(client);
        for (String requestId : requestIds) {
            mFences.remove(requestId);
        }
        stopIfEmpty();
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    private void use(GoogleApiClient client) {
        Context context = client.getContext().getApplicationContext();
        if (context != mContext) {
            mContext = context;
            mLocationManager = FusedLocationProviderApi.locationManager(client);
            mFences.clear();
        }
    }

    private synchronized void onLocation(Location location) {
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        Iterator<Fence> it = mFences.values().iterator();
        while (it.hasNext()) {
            Fence fence = it.next();
            CircularGeofence circle = fence.mGeofence;
            if (circle.mExpirationDuration >= 0 && now - fence.mAddedAt > circle.mExpirationDuration) {
                it.remove();
                continue;
            }
            Location.distanceBetween(circle.mLatitude, circle.mLongitude, location.getLatitude(), location.getLongitude(), distance);
            int transition = distance[0] <= circle.mRadius ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (transition == fence.mState) {
                continue;
            }
            boolean crossed = fence.mState != 0 || (transition == Geofence.GEOFENCE_TRANSITION_ENTER && fence.mInitialEnter);
            fence.mState = transition;
            if (crossed && (circle.mTransitionTypes & transition) != 0) {
                send(fence, transition, location);
            }
        }
        stopIfEmpty();
    }

    private synchronized void dropAll() {
        Set<PendingIntent> pendingIntents = new LinkedHashSet<>();
        for (Fence fence : mFences.values()) {
            pendingIntents.add(fence.mPendingIntent);
        }
        mFences.clear();
        stopIfEmpty();
        for (PendingIntent pendingIntent : pendingIntents) {
            send(pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
    }

    private void send(Fence fence, int transition, Location location) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(fence.mGeofence.mRequestId);
        send(fence.mPendingIntent, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(mContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent " + pendingIntent + " was cancelled", e);
        }
    }

    private void stopIfEmpty() {
        if (mFences.isEmpty() && mLocationManager != null) {
            mLocationManager.removeUpdates(mProviderListener);
        }
    }

    private static class Fence {
        final CircularGeofence mGeofence;
        final PendingIntent mPendingIntent;
        final long mAddedAt;
        final boolean mInitialEnter;
        /** The last transition seen, 0 before the first location. */
        int mState;

        Fence(CircularGeofence geofence, PendingIntent pendingIntent, long addedAt, boolean initialEnter) {
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
            mAddedAt = addedAt;
            mInitialEnter = initialEnter;
        }
    }
}
