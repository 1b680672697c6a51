/*
 * Stand-in for Google Play services' GeofencingRequest (the real library needs the Play services
 * app, which cannot run here): the fences to add and whether being inside one when it is added
 * counts as entering it.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> mGeofences;
    final int mInitialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        mGeofences = geofences;
        mInitialTrigger = initialTrigger;
    }

    public static final class Builder {

        private final List<Geofence> mGeofences = new ArrayList<>();
        private int mInitialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int initialTrigger) {
            mInitialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(mGeofences), mInitialTrigger);
        }
    }
}
