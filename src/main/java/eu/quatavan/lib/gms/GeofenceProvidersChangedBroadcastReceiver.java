/*
 * Restarts GeofenceLocationService with no extras when the location providers change and both GPS
 * and network location are enabled. With neither list present, the service re-adds every saved
 * area.
 */
package eu.quatavan.lib.gms;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GeofenceProvidersChangedBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = GeofenceProvidersChangedBroadcastReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; the comparison needs the intent to carry an action.
        if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Turning a provider off, or enabling only one of the two, triggers nothing.
            if (gpsEnabled && networkEnabled) {
                reRegisterGeofence(context);
            }
        }
    }

    private void reRegisterGeofence(Context context) {
        try {
            Intent intent = new Intent(context, GeofenceLocationService.class);
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Can't re-register geofence", e);
        }
    }
}
