/*
 * Parses reservation status-change pushes. The reservation id, new status and previous status
 * arrive as flat fields, and the same change arrives again nested in reservationStatusChange.
 */
package eu.quatavan.mqtt.api;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.model.reservation.Reservation;

@Topic("{prefix_placeholder}/([a-f0-9]{32})/notification/reservation/status-change")
public class MqttReservationStatusChangePush extends MqttNotificationPush {

    @SerializedName("idReservation")
    public int idReservation;

    @SerializedName("status")
    public Reservation.Status status;

    @SerializedName("prevStatus")
    public Reservation.Status prevStatus;

    /**
     * The same change in the older push form, nested, as the older ReservationsManager reads it.
     */
    @SerializedName("reservationStatusChange")
    public ReservationStatusChange reservationStatusChange;

    /**
     * Its status uses the older reservations API's enum, not Reservation.Status.
     */
    public static class ReservationStatusChange {
        public int idReservation;
        public eu.quatavan.model.reservations.api.Reservation.ReservationStatus status;
    }

}
