/*
 * A whole ride backed by a reservation, with every getter reading the reservation details and
 * activity taken from the reservation status.
 */
package eu.quatavan.rest.model.ride;

import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.Route;

public class RideGeneralReservation extends RideGeneral {
    public Integer            idReservation;
    public ReservationDetails reservation;

    public RideType getType() {
        return RideType.RESERVATION;
    }

    public int getId() {
        // Unboxes idReservation, so a null id throws NullPointerException.
        return idReservation;
    }

    public Route.DateType getDateType() {
        return reservation.getDateType();
    }

    @Override
    public boolean isCyclic() {
        // Repeating when the day count is positive; null or zero means a single trip.
        return reservation.days != null && reservation.days > 0;
    }

    public Integer getDays() {
        return reservation.days;
    }

    public Address getAddressFrom() {
        return reservation.addressFrom;
    }

    public Address getAddressTo() {
        return reservation.addressTo;
    }

    public CharSequence getTerm(boolean relative) {
        return reservation.getTerm(relative);
    }

    public String getCaption() {
        return reservation.caption;
    }

    public boolean isActive() {
        return reservation.status.isActive();
    }
}
