/*
 * Upcoming-trips item backed by an UpcomingRoute. Its getters read the route or the route's trip,
 * so both must be set before any call. The route context takes the route's from and to addresses,
 * each with its point and full text.
 */
package eu.quatavan.rest.model.route;

import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.ride.TripStatus;

import java.util.Date;

public class UpcomingTripRoute extends UpcomingTrip {
    public UpcomingRoute route;

    public int getId() {
        return route.idRoute;
    }

    public SqlDate getDate() {
        return route.trip.date;
    }

    public String getCaption() {
        return route.caption;
    }

    public TripStatus getStatus() {
        return route.trip.status;
    }

    public boolean isExpired() {
        // Same expiry rule as for reservations: the trip end must lie strictly before now.
        return route.trip.end.before(new Date());
    }

    public Address getAddressFrom() {
        return route.addressFrom;
    }

    public Address getAddressTo() {
        return route.addressTo;
    }

    public RouteManager.RouteContext getRouteContext() {
        RouteManager.RouteContext ctx = new RouteManager.RouteContext();
        ctx.idRoute = route.id;
        ctx.fromPt = route.addressFrom.point;
        ctx.from = route.addressFrom.full;
        ctx.toPt = route.addressTo.point;
        ctx.to = route.addressTo.full;
        return ctx;
    }
}
