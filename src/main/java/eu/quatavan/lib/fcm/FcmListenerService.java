/*
 * Turns FCM data messages into MQTT messages. onMessageReceived filters the payload,
 * handleMqttMessage parses it through the shared MqttTopicHandler, and validate drops ids already
 * stored in the local database. Accepted messages are handled, then rebroadcast locally with their
 * topic and UTF-8 body. New tokens go to FcmTokenRegisterer.
 */
package eu.quatavan.lib.fcm;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.quatavan.mqtt.MqttDbContract;
import eu.quatavan.mqtt.MqttMessage;
import eu.quatavan.mqtt.MqttTopicHandler;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Receives FCM data messages and handles them as MQTT messages.
 */
public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = FcmListenerService.class.getCanonicalName();

    /**
     * Replaced by a new helper on each validate call that checks an id, and closed before that
     * call returns.
     */
    MqttDbContract.MqttDbHelper mDbHelper;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New token received");
        FcmTokenRegisterer.onNewToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        String sb = Stream.of(data).map(entry -> entry.getKey() + "=" + entry.getValue()).collect(
                Collectors.joining(", "));
        Log.d(TAG, "from=" + message.getFrom() + ", data={ " + sb + " }");
        // Only messages whose sender is absent or not a topic, and whose data has both a topic and
        // a body key, are processed; others are only logged.
        if ((from == null || !from.startsWith("/topics/")) && data.containsKey("topic") && data.containsKey(
                "body")) {
            handleMqttMessage(data.get("topic"), data.get("body"));
        }
    }

    private void handleMqttMessage(String topic, String message) {
        MqttMessage messageType = MqttTopicHandler.INSTANCE.parse(topic, message);
        // The && skips validate when parsing gives null; validate saves a new id, so the message
        // is stored before it is handled.
        if (messageType != null && validate(messageType)) {
            Log.d(TAG, "messageType: " + messageType.getClass().getSimpleName());
            messageType.handle(FcmListenerService.this);
            //Rebroadcast locally as an incoming MQTT message
            final Intent i = new Intent("eu.quatavan.MqttIntentService.INTENT");
            i.putExtra("eu.quatavan.mqtt.MSGRECVD_TOPIC", topic);
            i.putExtra("eu.quatavan.mqtt.MSGRECVD_MSG", message.getBytes(StandardCharsets.UTF_8));
            LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(i);
        } else {
            Log.d(TAG, "messageType: (unrecognised), topicPrefix=" + MqttTopicHandler.getTopicPrefix());
        }

    }

    private boolean validate(MqttMessage msg) {
        Log.d(TAG, "validate: id=" + msg.getId());
        // An id of -1 skips the duplicate check, so such messages are accepted every time and
        // never saved.
        if (msg.getId() == -1) {
            return true;
        }
        Log.d(TAG, "validate: looking for " + msg.getId() + " in SQLLite");
        mDbHelper = new MqttDbContract.MqttDbHelper(FcmListenerService.this);
        Cursor c = mDbHelper.find(msg.getId());
        // No stored row means the id is new. Saving it makes a later message with the same id
        // reach the else branch and be discarded.
        if (c.getCount() == 0) {
            Log.d(TAG, "validate: not found - saving");
            c.close();
            mDbHelper.save(msg);
            mDbHelper.close();
            return true;
        } else {
            Log.d(TAG, "validate: found - abandon");
            c.close();
            mDbHelper.close();
            return false;
        }
    }

}
