package eu.quatavan.mqtt.impl;

import eu.quatavan.mqtt.interfaces.IMqttException;

/**
 * Thrown by the IMqtt* client classes. It wraps the paho exception as its cause.
 */
public class MqttException extends Exception implements IMqttException {

    public MqttException(Throwable cause) {
        super(cause);
    }
}
