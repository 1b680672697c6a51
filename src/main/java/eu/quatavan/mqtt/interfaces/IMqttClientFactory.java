/*
 * Creates a client from server URI, keep-alive, publish topic and persistence.
 */
package eu.quatavan.mqtt.interfaces;

import eu.quatavan.mqtt.impl.MqttException;

public interface IMqttClientFactory {

    IMqttClient create(String serverUri, int keepAlive, String publishTopic, IMqttPersistence persistence) throws MqttException;
}
