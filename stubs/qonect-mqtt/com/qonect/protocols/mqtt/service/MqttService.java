/*
 * Stand-in for Qonect's MQTT service (com.qonect.protocols.mqtt.service), which no registry serves:
 * a connection to the broker on the served Paho client, subscribed to the topics it is started with.
 * Each message is broadcast as com.qonect.services.mqtt.MSGRECVD, each connection change as
 * com.qonect.services.mqtt.STATUS. Broker calls run on one worker thread.
 */
package com.qonect.protocols.mqtt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.UUID;

public class MqttService extends Service implements MqttCallback {
    private static final String TAG = MqttService.class.getCanonicalName();

    public static final String ACTION_MSGRECVD = "com.qonect.services.mqtt.MSGRECVD";
    public static final String ACTION_STATUS = "com.qonect.services.mqtt.STATUS";
    public static final String EXTRA_TOPIC = "com.qonect.services.mqtt.TOPIC";
    public static final String EXTRA_PAYLOAD = "com.qonect.services.mqtt.PAYLOAD";
    public static final String EXTRA_STATUS = "com.qonect.services.mqtt.STATUS";
    public static final String EXTRA_REASON = "com.qonect.services.mqtt.REASON";
    public static final String EXTRA_HOST = "com.qonect.services.mqtt.HOST";
    public static final String EXTRA_PORT = "com.qonect.services.mqtt.PORT";
    public static final String EXTRA_TOPICS = "com.qonect.services.mqtt.TOPICS";

    public enum ConnectionStatus {
        CONNECTING(false),
        CONNECTED(false),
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
    private MqttClient mClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(MqttService.class.getSimpleName());
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mHandler.post(() -> connect(intent.getStringExtra(EXTRA_HOST), intent.getIntExtra(EXTRA_PORT, 1883),
                intent.getStringArrayExtra(EXTRA_TOPICS)));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.post(() -> {
            try {
                if (mClient != null && mClient.isConnected()) {
                    mClient.disconnect();
                }
            } catch (MqttException e) {
                Log.w(TAG, "disconnect: " + e.getMessage());
            }
            setStatus(ConnectionStatus.DISCONNECTED, null);
        });
        mThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect(String host, int port, String[] topics) {
        try {
            if (mClient == null) {
                mClient = new MqttClient("tcp://" + host + ":" + port, "sdk-" + UUID.randomUUID().toString().substring(0, 8),
                        new MemoryPersistence());
                mClient.setCallback(this);
            }
            if (!mClient.isConnected()) {
                setStatus(ConnectionStatus.CONNECTING, null);
                mClient.connect();
                setStatus(ConnectionStatus.CONNECTED, null);
            }
            if (topics != null) {
                for (String topic : topics) {
                    mClient.subscribe(topic, 1);
                }
            }
        } catch (MqttException | IllegalArgumentException e) {
            Log.e(TAG, "Can't connect to " + host + ":" + port, e);
            setStatus(ConnectionStatus.ERROR, e.getMessage());
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        setStatus(ConnectionStatus.ERROR, cause != null ? cause.getMessage() : null);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        sendBroadcast(new Intent(ACTION_MSGRECVD).setPackage(getPackageName())
                .putExtra(EXTRA_TOPIC, topic).putExtra(EXTRA_PAYLOAD, message.getPayload()));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    private void setStatus(ConnectionStatus status, String reason) {
        sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName())
                .putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_REASON, reason));
    }
}
