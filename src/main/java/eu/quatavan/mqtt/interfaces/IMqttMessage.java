/*
 * Message view: payload bytes, QoS level and retained flag.
 */
package eu.quatavan.mqtt.interfaces;

import eu.quatavan.mqtt.impl.MqttException;

public interface IMqttMessage {

    byte[] getPayload() throws MqttException;

    int getQoS();

    boolean isRetained();
}
