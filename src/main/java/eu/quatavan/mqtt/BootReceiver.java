/*
 * Restarts background work each time its broadcast arrives: first the persistent MQTT service for
 * the stored user, then the geofence location service. Each step catches and logs its own
 * exceptions, so a failure in one does not stop the other.
 */
package eu.quatavan.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.quatavan.lib.gms.GeofenceLocationService;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.mqtt.service.MqttServiceDelegate;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        startMqtt(context);
        reRegisterGeofence(context);
    }

    private void startMqtt(Context context) {
        Log.d(TAG, "Starting mqtt...");
        try {
            OtoPreferences.User user = OtoPreferences.getInstance().getUser();
            // Starts MQTT only for a stored user with a positive id; when no user is stored,
            // nothing is started.
            if (user != null && user.idUser > 0)
                MqttServiceDelegate.startPersistentService(context, user.idUser);
        } catch (Exception e) {
            Log.e(TAG, "Can't start mqtt service", e);
        }
    }

    private void reRegisterGeofence(Context context) {
        Log.d(TAG, "Re-registering geofence...");
        try {
            // The intent carries no extras; starting the service is the whole re-registration
            // step.
            context.startService(new Intent(context, GeofenceLocationService.class));
        } catch (Exception e) {
            Log.e(TAG, "Can't re-register geofence", e);
        }
    }
}
