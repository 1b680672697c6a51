/*
 * A GeofenceJob that adds a given set of areas to location services and merges them into the saved
 * map only when the request succeeds. Areas are kept in a HashMap by identifier, so duplicates in
 * the input list collapse to the last one. Once connected it sends just these areas; onResult
 * writes them over saved entries with the same id and then hands the status to the parent.
 */
package eu.quatavan.lib.gms;

import android.os.Bundle;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterGeofenceJob extends GeofenceJob {

    private static final String TAG = RegisterGeofenceJob.class.getCanonicalName();

    private Map<String, GeofenceArea> mGeofenceList;

    public RegisterGeofenceJob(GeofenceArea geofenceArea) {
        super();
        this.mGeofenceList = new HashMap<>();
        this.mGeofenceList.put(geofenceArea.identifier, geofenceArea);
    }

    public RegisterGeofenceJob(List<GeofenceArea> geofenceAreaList) {
        super();
        this.mGeofenceList = new HashMap<>();
        Stream.of(geofenceAreaList)
                .forEach(value -> {
                    mGeofenceList.put(value.identifier, value);
                });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only this job's areas are sent, not the saved map.
        addGeofences(Stream.of(mGeofenceList)
                .map(Map.Entry::getValue)
                .collect(Collectors.toList()));
    }

    @Override
    public void onResult(Status status) {
        Log.d(TAG, "onResult: status=" + status);
        // persist in shared preferences
        if (status.isSuccess()) {
            // Loaded without expiry filtering, so expired areas already stored survive this save.
            Map<String, GeofenceArea> geofenceList = GeofenceManager.loadFromPreferences(getApplicationContext(), false);
            // replace with new geofence list
            Stream.of(mGeofenceList)
                    .forEach(value -> {
                        // New entries replace saved ones with the same identifier; others are left
                        // as they are.
                        geofenceList.put(value.getKey(), value.getValue());
                    });
            GeofenceManager.saveToPreferences(getApplicationContext(), geofenceList);
        }
        // The parent's handling runs after the save, whatever the status.
        super.onResult(status);
    }
}
