package eu.quatavan.mqtt.interfaces;

/**
 * Common prefix for interfaces defining the persistence of inflight messages.
 */
public interface IMqttPersistence {
}
