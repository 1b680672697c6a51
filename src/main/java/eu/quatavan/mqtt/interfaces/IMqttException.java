package eu.quatavan.mqtt.interfaces;

/**
 * Common prefix for exceptions thrown by the mqtt client
 */
public interface IMqttException {
}
