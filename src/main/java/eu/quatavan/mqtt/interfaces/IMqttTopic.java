/*
 * A topic name paired with the QoS level used for it.
 */
package eu.quatavan.mqtt.interfaces;

public interface IMqttTopic {

    String getName();
    int getQoS();
}
