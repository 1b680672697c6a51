/*
 * A ride day backed by a passenger reservation: the abstract getters read the reservation details,
 * and the route counts as active when the reservation status is active. Status text gives an ended
 * notice once the trip has expired, the shared trip status for an accepted reservation, and the
 * reservation's own text in every other case.
 */
package eu.quatavan.rest.model.ride;

import android.content.res.Resources;
import android.text.style.StyleSpan;

import eu.quatavan.R;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.util.SpannableStringBuilder;

import static android.graphics.Typeface.BOLD;

public class RideDayReservation extends RideDay {
    public Integer            idReservation;
    public ReservationDetails reservation;

    public RideGeneral.RideType getType() {
        return RideGeneral.RideType.RESERVATION;
    }

    public int getId() {
        // Unboxes idReservation, so a missing id throws NullPointerException.
        return idReservation;
    }

    public Route.DateType getDateType() {
        return reservation.getDateType();
    }

    @Override
    public boolean isCyclic() {
        // A positive day count marks a repeating reservation; null or zero means a single trip.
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

    public String getCaption() {
        return reservation.caption;
    }

    public CharSequence getTerm(boolean relative) {
        return reservation.getTerm(relative);
    }

    @Override
    protected boolean isRouteActive() {
        return reservation.status.isActive();
    }

    @Override
    public CharSequence getStatus(Resources resources, int idUser, @StatusMode int forMode) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Expiry is checked first, so an ended trip always reads as ended whatever the reservation
        // status.
        if (isExpired()) {
            builder.append(resources.getString(R.string.ride_trip_ended), new StyleSpan(BOLD));
            return builder;
        }
        switch (reservation.status) {
            case ACCEPTED:
                return getTripStatus(resources, idUser, forMode);
            default:
                return reservation.getStatusText(resources, idUser);
        }
    }

    @Override
    public boolean canBeCancelled(int idUser) {
        // PASSENGER_WAITING counts as enabled, so the base rule would allow cancelling; this extra
        // check stops a waiting passenger from cancelling the trip.
        return super.canBeCancelled(idUser) && trip.status != TripStatus.PASSENGER_WAITING;
    }
}
