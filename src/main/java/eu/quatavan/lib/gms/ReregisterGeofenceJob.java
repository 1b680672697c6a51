/*
 * A GeofenceJob that, once connected, adds again every saved area whose expiry has not passed,
 * leaving the stored map unchanged.
 */
package eu.quatavan.lib.gms;

import android.os.Bundle;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Map;

public class ReregisterGeofenceJob extends GeofenceJob {

    private static final String TAG = ReregisterGeofenceJob.class.getCanonicalName();

    public ReregisterGeofenceJob() {
        super();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Expired areas are left out of this request only; they are not deleted from storage.
        addGeofences(Stream.of(GeofenceManager.loadFromPreferences(getApplicationContext(), true))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList()));
    }
}
