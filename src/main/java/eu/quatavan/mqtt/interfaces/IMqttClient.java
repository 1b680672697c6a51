/*
 * Contract for a broker client: connect with options, publish and subscribe on topics, ping, check
 * connection state and disconnect, with a registered callback receiving arrivals and connection
 * loss.
 */
package eu.quatavan.mqtt.interfaces;

import eu.quatavan.mqtt.impl.MqttException;
import eu.quatavan.mqtt.impl.MqttPersistenceException;

public interface IMqttClient {

    void connect(IMqttConnectOptions options) throws MqttException;

    void disconnect() throws MqttException, MqttPersistenceException;

    boolean isConnected();

    void ping() throws MqttException;

    void publish(IMqttTopic topic, IMqttMessage message)
            throws MqttException;

    void setCallback(IMqttCallback callback) throws MqttException;

    void subscribe(IMqttTopic topic) throws IllegalArgumentException, MqttException;

    /**
     * Array overload subscribes several topics in one call.
     */
    void subscribe(IMqttTopic[] topics) throws IllegalArgumentException, MqttException;

}
