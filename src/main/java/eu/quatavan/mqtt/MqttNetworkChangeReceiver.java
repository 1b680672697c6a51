/*
 * On each connectivity broadcast, checks whether a network is connected and whether MqttService is
 * running. It asks MqttServiceDelegate to start the service only when the device is online and the
 * service is not running. A partial wake lock keeps the CPU awake during the check.
 */
package eu.quatavan.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import eu.quatavan.mqtt.service.MqttService;
import eu.quatavan.mqtt.service.MqttServiceDelegate;
import eu.quatavan.util.SystemUtils;

/**
 * Receiving broadcasts on connectivity change.
 */
public class MqttNetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = MqttNetworkChangeReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Released in finally, so an exception during the check cannot leave the lock held.
        wl.acquire();
        try {
            boolean isOnline = isOnline(context);
            boolean isMqttRunning = SystemUtils.isServiceRunning(context, MqttService.class);
            Log.w(TAG, "onReceive: isOnline=" + isOnline + ", isMqttRunning=" + isMqttRunning);
            if (isOnline && !isMqttRunning)
                MqttServiceDelegate.startServiceIfNeeded(context);
        } finally {
            wl.release();
        }
    }

    private boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection at all, which gives false.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }
}
