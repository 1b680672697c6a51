/*
 * Processes each MQTT message handed over by MqttBroadcastReceiver, on the IntentService worker
 * thread. MqttTopicHandler parses the topic and payload extras first, and MqttPushHandler tries
 * when no topic pattern matches. A message that parses and passes the duplicate check runs its own
 * handle step. If the app is running and the message type allows it, the message is then
 * rebroadcast locally under MQTT_INTENT. The receiver's wake lock is released at the end of every
 * run that does not throw.
 */
package eu.quatavan.mqtt;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.quatavan.util.SystemUtils;

public class MqttIntentService extends IntentService {
    private static final String TAG = MqttIntentService.class.getCanonicalName();
    /**
     * Action of the local rebroadcast; fillIn merges the original intent's extras into it and,
     * because of FILL_IN_DATA, copies its data too.
     */
    public static final String MQTT_INTENT = "eu.quatavan.MqttIntentService.INTENT";

    MqttDbContract.MqttDbHelper mDbHelper;

    public MqttIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "messageArrived");
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            Log.i(TAG, "Received: " + extras.toString());
            String topic = extras.getString("eu.quatavan.mqtt.MSGRECVD_TOPIC");
            byte[] body = extras.getByteArray("eu.quatavan.mqtt.MSGRECVD_MSG");
            Log.d(TAG, "MQTT Message Arrived: topic=" + topic + ", message=" + (body != null ? new String(body) : "(null)"));
            // Without a payload nothing is parsed, and control falls through to releasing the wake
            // lock.
            if (body != null) {
                MqttMessage msg = MqttTopicHandler.INSTANCE.parse(topic, new String(body));
                if (msg == null) {
                    // the older pushes' topics
                    msg = MqttPushHandler.handle(topic, body);
                }
                if (msg != null && validate(msg)) {
                    Log.d(TAG, "messageType: " + msg.getClass().getSimpleName());
                    // Runs before forwarding, so in-app receivers see the message only after its
                    // handle step.
                    msg.handle(this);
                    if (SystemUtils.getAppStatus(this).isRunning() && msg.forwardToApp()) {
                        Log.d(TAG, "Application is running. Passing forward.");
                        Intent i = new Intent(MQTT_INTENT);
                        i.fillIn(intent, Intent.FILL_IN_DATA);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    }
                } else {
                    Log.d(TAG, "messageType: (unrecognised), topicPrefix=" + MqttTopicHandler.getTopicPrefix());
                }

            }
        }
        // Placed after all processing, so the wake lock taken by startWakefulService covers the
        // whole job.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Deduplicates by message id. NO_ID always passes; any other id is looked up and, if absent,
     * saved and accepted. Example: id 42 arrives, count 0, the row is saved, true; id 42 arrives
     * again, count 1, false.
     */
    private boolean validate(MqttMessage msg) {
        Log.d(TAG, "validate: id=" + msg.getId());
        if (msg.getId() == MqttMessage.NO_ID) return true;
        Log.d(TAG, "validate: looking for " + msg.getId() + " in SQLLite");
        mDbHelper = new MqttDbContract.MqttDbHelper(this);
        Cursor cursor = mDbHelper.find(msg.getId());
        int count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            Log.d(TAG, "validate: not found - saving");
            mDbHelper.save(msg);
            mDbHelper.close();
            return true;
        } else {
            Log.d(TAG, "validate: found - abandon");
            mDbHelper.close();
            return false;
        }
    }
}
