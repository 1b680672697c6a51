/*
 * Routes trip update notification topics, with a 32-hex-digit segment, here.
 */
package eu.quatavan.mqtt.api;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/notification/trip/update")
public class MqttTrip extends MqttNotificationPush {

}
