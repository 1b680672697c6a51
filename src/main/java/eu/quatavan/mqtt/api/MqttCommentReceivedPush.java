/*
 * Payload type for comment-received topics; it adds nothing to the notification fields it
 * inherits.
 */
package eu.quatavan.mqtt.api;

public class MqttCommentReceivedPush extends MqttNotificationPush {
}
