/*
 * Payload for comment-to-expose topics, carrying the reservation id under commentToExpose besides
 * the inherited notification fields.
 */
package eu.quatavan.mqtt.api;

import com.google.api.client.util.Key;

public class MqttCommentToExposePush extends MqttNotificationPush {
    public static class CommentToExpose {
        @Key
        public int idReservation;
    }

    @Key
    public CommentToExpose commentToExpose;
}
