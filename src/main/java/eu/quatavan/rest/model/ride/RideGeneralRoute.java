/*
 * A whole ride backed by a route, with every getter reading the route details and activity taken
 * from whether the route status is enabled.
 */
package eu.quatavan.rest.model.ride;

import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteDetails;

public class RideGeneralRoute extends RideGeneral {
    public int          idRoute;
    public RouteDetails route;

    public RideType getType() {
        return RideType.ROUTE;
    }

    public int getId() {
        // idRoute is a primitive int, so a missing JSON value gives 0 rather than a null.
        return idRoute;
    }

    public Route.DateType getDateType() {
        return route.getDateType();
    }

    public boolean isCyclic() {
        return route.isCyclic();
    }

    public Integer getDays() {
        return route.days;
    }

    public Address getAddressFrom() {
        return route.addressFrom;
    }

    public Address getAddressTo() {
        return route.addressTo;
    }

    public CharSequence getTerm(boolean relative) {
        return route.getTerm(relative);
    }

    public String getCaption() {
        return route.caption;
    }

    public boolean isActive() {
        return route.status.isEnabled();
    }
}
