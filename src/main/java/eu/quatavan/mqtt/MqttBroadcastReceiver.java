/*
 * Receives MQTT message broadcasts and hands them to MqttIntentService under a wake lock held
 * through WakefulBroadcastReceiver. The device stays awake until that service calls
 * completeWakefulIntent. Broadcasts without extras are dropped here.
 */
package eu.quatavan.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class MqttBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = MqttBroadcastReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String topic = extras.getString("eu.quatavan.mqtt.MSGRECVD_TOPIC");
            byte[] msg = extras.getByteArray("eu.quatavan.mqtt.MSGRECVD_MSG");
            Log.d(TAG, "MQTT Message Arrived: topic=" + topic + ", message=" + (msg != null ? new String(msg) : "(null)"));
            // Reuses the incoming intent, retargeted by component, so the topic and payload extras
            // reach the service unchanged.
            startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), MqttIntentService.class.getName())));
        }
    }
}
