package eu.quatavan.mqtt.impl;

/**
 * Thrown when the client's store of in-flight messages fails.
 */
public class MqttPersistenceException extends MqttException {

    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }
}
