/*
 * Upcoming-trips item backed by a reservation. Each getter reads the wrapped reservation or its
 * trip, so both must be set before any call. The route context is built from the reservation's
 * route id and its from and to addresses, using each address's point and full text.
 */
package eu.quatavan.rest.model.route;

import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.ride.TripStatus;

import java.util.Date;

public class UpcomingTripReservation extends UpcomingTrip {
    public UpcomingTrip.UpcomingReservation reservation;

    public int getId() {
        return reservation.idReservation;
    }

    public SqlDate getDate() {
        return reservation.trip.date;
    }

    public String getCaption() {
        return reservation.caption;
    }

    public TripStatus getStatus() {
        return reservation.trip.status;
    }

    public boolean isExpired() {
        // Expired once the trip end lies strictly before the current time; an end equal to now
        // does not count as expired.
        return reservation.trip.end.before(new Date());
    }

    public Address getAddressFrom() {
        return reservation.addressFrom;
    }

    public Address getAddressTo() {
        return reservation.addressTo;
    }

    public RouteManager.RouteContext getRouteContext() {
        RouteManager.RouteContext ctx = new RouteManager.RouteContext();
        ctx.idRoute = reservation.idRoute;
        ctx.fromPt = reservation.addressFrom.point;
        ctx.from = reservation.addressFrom.full;
        ctx.toPt = reservation.addressTo.point;
        ctx.to = reservation.addressTo.full;
        return ctx;
    }
}
