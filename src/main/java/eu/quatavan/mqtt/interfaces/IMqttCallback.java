/*
 * Callback receiving connection loss and each arriving topic message.
 */
package eu.quatavan.mqtt.interfaces;

public interface IMqttCallback {
    void connectionLost(Throwable cause);

    void messageArrived(IMqttTopic topic, IMqttMessage message) throws Exception;
}
