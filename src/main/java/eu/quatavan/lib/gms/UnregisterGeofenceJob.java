/*
 * Removes geofences by identifier and keeps the stored geofence map in step. The identifiers
 * gathered by either constructor are passed to removeGeofences once connected. On a successful
 * result, the same identifiers are dropped from the map loaded through GeofenceManager, and the
 * map is saved back.
 */
package eu.quatavan.lib.gms;

import android.os.Bundle;
import android.util.Log;

import com.annimon.stream.Stream;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnregisterGeofenceJob extends GeofenceJob {
  private static final String TAG = UnregisterGeofenceJob.class.getName();

  private List<String> mIdentifierList;

  public UnregisterGeofenceJob(GeofenceArea geofenceArea) {
    mIdentifierList = new ArrayList<>();
    mIdentifierList.add(geofenceArea.identifier);
  }

  public UnregisterGeofenceJob(List<GeofenceArea> geofenceAreas) {
    mIdentifierList = new ArrayList<>();
    Stream.of(geofenceAreas).forEach(area -> mIdentifierList.add(area.identifier));
  }

  @Override public void onConnected(Bundle bundle) {
    removeGeofences(mIdentifierList);
  }


  @Override public void onResult(Status status) {
    Log.d(TAG, "onResult: status=" + status);

    if (status.isSuccess()) {
      Map<String,GeofenceArea> identifiers = GeofenceManager.loadFromPreferences(getApplicationContext(), false);
      // Map.remove ignores identifiers that are not in the map.
      Stream.of(mIdentifierList).forEach(identifier -> identifiers.remove(identifier));
      GeofenceManager.saveToPreferences(getApplicationContext(), identifiers);
    }

    // The parent receives the status whether or not the removal succeeded.
    super.onResult(status);
  }

}
