/*
 * Payload for reservation topics, adding the reservation object to the inherited notification
 * fields.
 */
package eu.quatavan.mqtt.api;

import com.google.api.client.util.Key;

import eu.quatavan.model.reservations.api.Reservation;

public class MqttReservationPush extends MqttNotificationPush {
    @Key
    public Reservation reservation;
}
