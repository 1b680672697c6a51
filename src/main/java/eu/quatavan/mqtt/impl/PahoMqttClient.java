/*
 * Adapts paho's asynchronous MQTT client to the app's blocking IMqttClient. Each operation starts
 * the paho action and waits on its token. Every paho exception is rethrown wrapped in the app's
 * MqttException, or in MqttPersistenceException when disconnect hits a persistence error. Incoming
 * messages reach the IMqttCallback given to setCallback as PahoMqttTopic and PahoMqttMessage
 * wrappers. A subscription counts as failed when the broker refuses any of its topics.
 */
package eu.quatavan.mqtt.impl;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

import eu.quatavan.mqtt.interfaces.IMqttCallback;
import eu.quatavan.mqtt.interfaces.IMqttClient;
import eu.quatavan.mqtt.interfaces.IMqttConnectOptions;
import eu.quatavan.mqtt.interfaces.IMqttMessage;
import eu.quatavan.mqtt.interfaces.IMqttTopic;

/**
 * IMqttClient on paho's client. Every call blocks until the broker has answered, so it must not
 * run on the main thread. After disconnect the client is closed and cannot connect again.
 */
public class PahoMqttClient implements IMqttClient {

    /**
     * The granted QoS with which a broker refuses a subscription.
     */
    private static final int SUBSCRIBE_REFUSED = 0x80;

    /**
     * One paho client for this object's whole life; disconnect closes it.
     */
    private final MqttAsyncClient mClient;

    public PahoMqttClient(String serverUri, String clientId) throws MqttException {
        try {
            // A null persistence makes paho keep in-flight messages in memory.
            mClient = new MqttAsyncClient(serverUri, clientId, null);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    /**
     * The options must be PahoMqttConnectOptions.
     */
    @Override
    public void connect(IMqttConnectOptions options) throws MqttException {
        try {
            // Only options that are also paho MqttConnectOptions pass this cast; any other kind
            // throws ClassCastException, which this catch does not wrap.
            mClient.connect((MqttConnectOptions) options).waitForCompletion();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public void disconnect() throws MqttException, MqttPersistenceException {
        try {
            try {
                // A client that is not connected skips the disconnect and goes straight to close.
                if (mClient.isConnected()) mClient.disconnect().waitForCompletion();
            } finally {
                // close runs even when the disconnect throws, so the paho client is closed either
                // way.
                mClient.close();
            }
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            // The persistence catch must come before the general one, because paho's
            // MqttPersistenceException extends its MqttException.
            throw new MqttPersistenceException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public boolean isConnected() {
        return mClient.isConnected();
    }

    /**
     * Sends a PINGREQ unless paho has had traffic within the keep-alive interval.
     */
    @Override
    public void ping() throws MqttException {
        try {
            // checkPing returns null when no ping was needed, so only a ping that was actually
            // sent is waited on.
            IMqttToken token = mClient.checkPing(null, null);
            if (token != null) token.waitForCompletion();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    /**
     * The message's QoS is used; the topic's QoS counts only for subscribing.
     */
    @Override
    public void publish(IMqttTopic topic, IMqttMessage message) throws MqttException {
        try {
            // Waits on the delivery token: for QoS 0 until the message is sent, for QoS 1 and 2
            // until the broker's acknowledgements arrive.
            mClient.publish(topic.getName(), message.getPayload(), message.getQoS(), message.isRetained())
                    .waitForCompletion();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }

    @Override
    public void setCallback(final IMqttCallback callback) {
        // Replaces any callback set earlier on the paho client, so only the latest one receives
        // events.
        mClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) throws Exception {
                // Each arrival builds fresh wrappers, and the topic wrapper carries the message's
                // QoS. An exception thrown by the app callback propagates back into paho.
                callback.messageArrived(new PahoMqttTopic(topic, message.getQos()),
                        new PahoMqttMessage(message.getPayload(), message.getQos(), message.isRetained()));
            }

            // Delivery confirmations are ignored, because publish already waits on its own token.
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    @Override
    public void subscribe(IMqttTopic topic) throws IllegalArgumentException, MqttException {
        // A single topic goes through the array form, so it gets the same refusal check.
        subscribe(new IMqttTopic[]{topic});
    }

    /**
     * Throws when the broker refuses any of the topics.
     */
    @Override
    public void subscribe(IMqttTopic[] topics) throws IllegalArgumentException, MqttException {
        // Names and QoS go into parallel arrays in the same order, which is how paho's subscribe
        // takes them.
        String[] names = new String[topics.length];
        int[] qos = new int[topics.length];
        for (int i = 0; i < topics.length; i++) {
            names[i] = topics[i].getName();
            qos[i] = topics[i].getQoS();
        }
        try {
            IMqttToken token = mClient.subscribe(names, qos);
            token.waitForCompletion();
            // The broker returns one granted QoS per topic, and a single 0x80 fails the whole
            // call. Other topics granted in the same request are not unsubscribed here.
            for (int granted : token.getGrantedQos()) {
                if (granted == SUBSCRIBE_REFUSED) {
                    // Raising a paho exception inside the try lets the catch below wrap it like
                    // any other paho failure.
                    throw new org.eclipse.paho.client.mqttv3.MqttException(
                            org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_SUBSCRIBE_FAILED);
                }
            }
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
    }
}
