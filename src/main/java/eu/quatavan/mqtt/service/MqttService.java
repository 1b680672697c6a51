package eu.quatavan.mqtt.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import eu.quatavan.Manifest;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.mqtt.MqttTopicHandler;
import eu.quatavan.mqtt.impl.MqttException;
import eu.quatavan.mqtt.impl.PahoMqttClientFactory;
import eu.quatavan.mqtt.impl.PahoMqttConnectOptions;
import eu.quatavan.mqtt.impl.PahoMqttMessage;
import eu.quatavan.mqtt.impl.PahoMqttTopic;
import eu.quatavan.mqtt.interfaces.IMqttCallback;
import eu.quatavan.mqtt.interfaces.IMqttClient;
import eu.quatavan.mqtt.interfaces.IMqttConnectOptions;
import eu.quatavan.mqtt.interfaces.IMqttMessage;
import eu.quatavan.mqtt.interfaces.IMqttTopic;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the connection to the broker that boot named, as a persistent session of the user the
 * delegate stored: subscribed to the user's topics and to those passed to subscribe. Each message
 * is broadcast to MqttBroadcastReceiver, each connection change as a status broadcast. Without a
 * network the service stops itself; MqttNetworkChangeReceiver starts it again. Started through
 * MqttServiceDelegate only. All broker calls run on one worker thread.
 */
public class MqttService extends Service implements IMqttCallback {
    private static final Logger LOG = Logger.getLogger(MqttService.class);

    static final String ACTION_SUBSCRIBE = "eu.quatavan.mqtt.SUBSCRIBE";
    static final String ACTION_PUBLISH = "eu.quatavan.mqtt.PUBLISH";
    static final String EXTRA_TOPIC = "eu.quatavan.mqtt.TOPIC";
    static final String EXTRA_PAYLOAD = "eu.quatavan.mqtt.PAYLOAD";

    /**
     * Sent with permission MQTT_RECEIVE to this package; MqttBroadcastReceiver reads the extras.
     */
    public static final String ACTION_MSGRECVD = "eu.quatavan.mqtt.MSGRECVD";
    static final String EXTRA_MSGRECVD_TOPIC = "eu.quatavan.mqtt.MSGRECVD_TOPIC";
    static final String EXTRA_MSGRECVD_MSG = "eu.quatavan.mqtt.MSGRECVD_MSG";

    /**
     * Sent to this package on every status change; nothing in the app reads it (an observer of the connection may).
     */
    public static final String ACTION_STATUS = "eu.quatavan.mqtt.STATUS";
    static final String EXTRA_STATUS = "eu.quatavan.mqtt.STATUS_STATUS";
    static final String EXTRA_STATUS_MSG = "eu.quatavan.mqtt.STATUS_MSG";

    private static final int QOS = 1;
    private static final short KEEP_ALIVE = 60;
    private static final int DEFAULT_PORT = 1883;
    private static final long RECONNECT_DELAY = 10000;

    public enum ConnectionStatus {
        CONNECTING(false),
        CONNECTED(false),
        WAITING_FOR_NETWORK(false),
        DISCONNECTED(false),
        ERROR(true);

        private final boolean mError;

        ConnectionStatus(boolean error) {
            mError = error;
        }

        public boolean isError() {
            return mError;
        }
    }

    private HandlerThread mThread;
    private Handler mHandler;
    private IMqttClient mClient;
    private int mIdUser;
    /**
     * Topics passed to subscribe, subscribed again on every connect.
     */
    private final Set<String> mTopics = new LinkedHashSet<>();
    private final Runnable mReconnect = this::connect;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(MqttService.class.getSimpleName());
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * A restart by the system comes with a null intent and only reconnects.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mHandler.post(() -> handle(intent));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(this::disconnect);
        mThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handle(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        String topic = intent != null ? intent.getStringExtra(EXTRA_TOPIC) : null;
        if (ACTION_SUBSCRIBE.equals(action) && !TextUtils.isEmpty(topic)) {
            mTopics.add(topic);
        }
        // Another user's session is closed before the stored user's one is opened.
        if (mClient != null && mIdUser != MqttServiceDelegate.getIdUser(this)) {
            disconnect();
        }
        if (!connect()) return;
        if (ACTION_SUBSCRIBE.equals(action)) {
            subscribe(topic);
        } else if (ACTION_PUBLISH.equals(action)) {
            byte[] payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
            try {
                mClient.publish(new PahoMqttTopic(topic, QOS), new PahoMqttMessage(payload, QOS, false));
            } catch (MqttException | IllegalArgumentException e) {
                LOG.error("Can't publish to " + topic, e);
            }
        }
    }

    /**
     * Returns whether the client is connected. A failed attempt is retried after RECONNECT_DELAY
     * while the network is up.
     */
    private boolean connect() {
        mHandler.removeCallbacks(mReconnect);
        if (mClient != null && mClient.isConnected()) return true;
        if (!isOnline()) {
            setStatus(ConnectionStatus.WAITING_FOR_NETWORK, null);
            stopSelf();
            return false;
        }
        String host = getBrokerHost();
        if (TextUtils.isEmpty(host)) {
            setStatus(ConnectionStatus.ERROR, "No MQTT broker host");
            stopSelf();
            return false;
        }
        setStatus(ConnectionStatus.CONNECTING, null);
        try {
            if (mClient == null) {
                mIdUser = MqttServiceDelegate.getIdUser(this);
                String serverUri = "tcp://" + host + ":" + getBrokerPort();
                mClient = new PahoMqttClientFactory(MqttServiceDelegate.getClientId(this, mIdUser))
                        .create(serverUri, KEEP_ALIVE, null, null);
                mClient.setCallback(this);
            }
            IMqttConnectOptions options = new PahoMqttConnectOptions();
            // The broker keeps the user's subscriptions and queues QoS 1 messages while away.
            options.setCleanSession(false);
            options.setKeepAliveInterval(KEEP_ALIVE);
            mClient.connect(options);
            if (mIdUser > 0) {
                mClient.subscribe(new PahoMqttTopic(MqttTopicHandler.getUserTopicBroadcast(mIdUser), QOS));
            }
            setStatus(ConnectionStatus.CONNECTED, null);
            for (String topic : mTopics) {
                subscribe(topic);
            }
            return true;
        } catch (MqttException | IllegalArgumentException e) {
            LOG.error("Can't connect to " + host, e);
            setStatus(ConnectionStatus.ERROR, e.getMessage());
            mHandler.postDelayed(mReconnect, RECONNECT_DELAY);
            return false;
        }
    }

    /**
     * A refused topic is only logged, so it does not cost the connection.
     */
    private void subscribe(String topic) {
        try {
            mClient.subscribe(new PahoMqttTopic(topic, QOS));
        } catch (MqttException | IllegalArgumentException e) {
            LOG.error("Can't subscribe to " + topic, e);
        }
    }

    private void disconnect() {
        if (mClient == null) return;
        try {
            mClient.disconnect();
        } catch (MqttException e) {
            LOG.warn("disconnect: " + e.getMessage());
        }
        mClient = null;
        setStatus(ConnectionStatus.DISCONNECTED, null);
    }

    @Override
    public void connectionLost(Throwable cause) {
        LOG.warn("connectionLost: " + cause);
        mHandler.post(() -> {
            setStatus(ConnectionStatus.DISCONNECTED, cause != null ? cause.getMessage() : null);
            connect();
        });
    }

    @Override
    public void messageArrived(IMqttTopic topic, IMqttMessage message) throws Exception {
        LOG.debug("messageArrived: topic=" + topic.getName());
        Intent intent = new Intent(ACTION_MSGRECVD)
                .setPackage(getPackageName())
                .putExtra(EXTRA_MSGRECVD_TOPIC, topic.getName())
                .putExtra(EXTRA_MSGRECVD_MSG, message.getPayload());
        sendBroadcast(intent, Manifest.permission.MQTT_RECEIVE);
    }

    private void setStatus(ConnectionStatus status, String message) {
        LOG.debug("status: " + status + (message != null ? ", " + message : ""));
        Intent intent = new Intent(ACTION_STATUS)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STATUS, status.name())
                .putExtra(EXTRA_STATUS_MSG, message);
        sendBroadcast(intent);
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The host set at boot, or after a restart the one boot stored.
     */
    private static String getBrokerHost() {
        return MqttServiceDelegate.mBrokerHost != null
               ? MqttServiceDelegate.mBrokerHost
               : OtoPreferences.getInstance().getBootSettings().getMqttBrokerHost();
    }

    private static int getBrokerPort() {
        int port = MqttServiceDelegate.mBrokerPort > 0
                   ? MqttServiceDelegate.mBrokerPort
                   : OtoPreferences.getInstance().getBootSettings().getMqttBrokerPort();
        return port > 0 ? port : DEFAULT_PORT;
    }
}
