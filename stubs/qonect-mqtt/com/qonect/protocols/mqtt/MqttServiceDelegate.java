/*
 * Stand-in for Qonect's MQTT library (com.qonect.protocols.mqtt), which no registry serves: the
 * delegate the SDK calls to start its MQTT service on topics, stop it, and receive its messages and
 * connection statuses as broadcasts. Written from the SDK's calls.
 */
package com.qonect.protocols.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qonect.protocols.mqtt.service.MqttService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MqttServiceDelegate {

    static String mBrokerHost;
    static int mBrokerPort;

    public interface MessageHandler {
        void handleMessage(String topic, byte[] payload);
    }

    public interface StatusHandler {
        void handleStatus(MqttService.ConnectionStatus status, String reason);
    }

    public static void setBrokerHost(String host) {
        mBrokerHost = host;
    }

    public static void setBrokerPort(int port) {
        mBrokerPort = port;
    }

    /**
     * Starts the service on the broker set before, subscribed to the topics (added to those it has).
     */
    public static void startService(Context context, String[] topics) {
        context.startService(new Intent(context, MqttService.class)
                .putExtra(MqttService.EXTRA_HOST, mBrokerHost)
                .putExtra(MqttService.EXTRA_PORT, mBrokerPort)
                .putExtra(MqttService.EXTRA_TOPICS, topics));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, MqttService.class));
    }

    /**
     * Hands each message the service broadcasts to the registered handlers.
     */
    public static class MessageReceiver extends BroadcastReceiver {
        private final List<MessageHandler> mHandlers = new CopyOnWriteArrayList<>();

        public void registerHandler(MessageHandler handler) {
            mHandlers.add(handler);
        }

        public void unregisterHandler(MessageHandler handler) {
            mHandlers.remove(handler);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            for (MessageHandler handler : mHandlers) {
                handler.handleMessage(intent.getStringExtra(MqttService.EXTRA_TOPIC),
                        intent.getByteArrayExtra(MqttService.EXTRA_PAYLOAD));
            }
        }
    }

    /**
     * Hands each connection status the service broadcasts to the registered handlers.
     */
    public static class StatusReceiver extends BroadcastReceiver {
        private final List<StatusHandler> mHandlers = new CopyOnWriteArrayList<>();

        public void registerHandler(StatusHandler handler) {
            mHandlers.add(handler);
        }

        public void unregisterHandler(StatusHandler handler) {
            mHandlers.remove(handler);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            for (StatusHandler handler : mHandlers) {
                handler.handleStatus(MqttService.ConnectionStatus.valueOf(intent.getStringExtra(MqttService.EXTRA_STATUS)),
                        intent.getStringExtra(MqttService.EXTRA_REASON));
            }
        }
    }
}
