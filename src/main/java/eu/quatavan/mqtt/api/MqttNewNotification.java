/*
 * Binds the user new-notification topic to MqttPush's plain confirm-and-expiry handling.
 */
package eu.quatavan.mqtt.api;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/user/new-notification")
public class MqttNewNotification extends MqttPush {

}
