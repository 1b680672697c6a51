package eu.quatavan.mqtt.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import eu.quatavan.mqtt.MqttMessage;
import eu.quatavan.mqtt.MqttTopicHandler;

import java.util.UUID;

/**
 * The app's way to MqttService. The user of the persistent session is stored, so the service can
 * be started again after a reboot, a network change or a restart by the system.
 */
public class MqttServiceDelegate {
    private static final String TAG = MqttServiceDelegate.class.getCanonicalName();

    private static final String PREFERENCES_NAME = TAG;
    private static final String KEY_ID_USER = TAG + ".KEY_ID_USER";
    private static final String KEY_INSTALL_ID = TAG + ".KEY_INSTALL_ID";

    /**
     * Set from boot. Unset after a restart, when MqttService reads what boot stored.
     */
    static String mBrokerHost;
    static int mBrokerPort;

    public interface MessageHandler {
        void handleMessage(String topic, byte[] payload);
    }

    public interface StatusHandler {
        void handleStatus(MqttService.ConnectionStatus status, String message);
    }

    public static void setBrokerHost(String host) {
        mBrokerHost = host;
    }

    public static void setBrokerPort(int port) {
        mBrokerPort = port;
    }

    /**
     * Stores the user and starts the service, which then keeps the user's session.
     */
    public static void startPersistentService(Context context, int idUser) {
        getPreferences(context).edit().putInt(KEY_ID_USER, idUser).apply();
        startService(context);
    }

    /**
     * Forgets the user, so nothing starts the service again, and stops it.
     */
    public static void stopPersistentService(Context context) {
        getPreferences(context).edit().remove(KEY_ID_USER).apply();
        context.stopService(new Intent(context, MqttService.class));
    }

    /**
     * Starts the service, or makes the running one reconnect if it is not connected.
     */
    public static void startService(Context context) {
        context.startService(new Intent(context, MqttService.class));
    }

    /**
     * Starts the service only while a persistent session is stored.
     */
    public static void startServiceIfNeeded(Context context) {
        if (getPreferences(context).contains(KEY_ID_USER)) {
            startService(context);
        }
    }

    /**
     * Messages on the topic are parsed as parseAs. The service keeps the subscription until it
     * stops.
     */
    public static void subscribe(Context context, String topic, Class<? extends MqttMessage> parseAs) {
        MqttTopicHandler.INSTANCE.registerHandler(topic, parseAs);
        context.startService(new Intent(context, MqttService.class)
                .setAction(MqttService.ACTION_SUBSCRIBE)
                .putExtra(MqttService.EXTRA_TOPIC, topic));
    }

    public static void publish(Context context, String topic, byte[] payload) {
        context.startService(new Intent(context, MqttService.class)
                .setAction(MqttService.ACTION_PUBLISH)
                .putExtra(MqttService.EXTRA_TOPIC, topic)
                .putExtra(MqttService.EXTRA_PAYLOAD, payload));
    }

    /**
     * 0 when no persistent session is stored.
     */
    static int getIdUser(Context context) {
        return getPreferences(context).getInt(KEY_ID_USER, 0);
    }

    /**
     * One id per user and install, at most 23 characters, so each user keeps a session of
     * their own on the broker.
     */
    static String getClientId(Context context, int idUser) {
        SharedPreferences preferences = getPreferences(context);
        String installId = preferences.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString().substring(0, 8);
            preferences.edit().putString(KEY_INSTALL_ID, installId).apply();
        }
        return "oto" + idUser + "-" + installId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
