/*
 * Lets paho's own message type stand in for IMqttMessage; the constructor sets payload, QoS and
 * retained flag in one step.
 */
package eu.quatavan.mqtt.impl;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import eu.quatavan.mqtt.interfaces.IMqttMessage;

/**
 * A paho message seen through IMqttMessage.
 */
public class PahoMqttMessage extends MqttMessage implements IMqttMessage {

    public PahoMqttMessage(byte[] payload, int qos, boolean retained) {
        super(payload);
        setQos(qos);
        setRetained(retained);
    }

    /**
     * Maps the interface's getQoS spelling onto paho's getQos.
     */
    @Override
    public int getQoS() {
        return getQos();
    }
}
