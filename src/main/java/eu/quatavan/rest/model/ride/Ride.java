/*
 * Wraps one ride entry that is either an upcoming route or a reservation, with type choosing which
 * of the two object fields the getters read. Each getter switches on type and pulls the same kind
 * of value from route or from reservation, so only the object matching type needs to be set. Lists
 * of rides arrive in RideApi.RidesResponse, and Type maps them from the route and reservation JSON
 * tags.
 */
package eu.quatavan.rest.model.ride;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;

import eu.quatavan.R;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.reservation.ReservationUsers;
import eu.quatavan.rest.model.route.RouteDetails;

import java.util.ArrayList;
import java.util.List;

import static eu.quatavan.rest.model.common.Role.DRIVER;
import static eu.quatavan.rest.model.common.Role.PASSENGER;

public class Ride {

    public Type type;

    /**
     * Only the field that matches type is read; the other may stay null.
     */
    public UpcomingRoute route;
    public ReservationDetails reservation;

    /**
     * A route ride takes its role from its active reservations, while a reservation ride is always
     * a passenger. Switching on a null type throws NullPointerException before any branch runs.
     */
    public Role getRole() {
        Role role = null;
        switch (type) {
            case ROUTE:
                role = route.getRole();
                break;
            case RESERVATION:
                role = PASSENGER;
                break;
            default:
                throw new IllegalArgumentException("Unsupported role");
        }
        return role;
    }

    /**
     * Gives a route id in both cases: unlike getId, a reservation yields the id of the route it
     * belongs to, not its own id.
     */
    public int getIdRoute() {
        int id = 0;
        switch (type) {
            case ROUTE: id = route.idRoute; break;
            case RESERVATION: id = reservation.idRoute; break;
            default: throw new RuntimeException("Unsupported type");
        }
        return id;
    }

    public Address getAddressFrom() {
        Address addr = null;
        switch (type) {
            case ROUTE: addr = route.addressFrom; break;
            case RESERVATION: addr = reservation.addressFrom; break;
            default: throw new RuntimeException("Unsupported type");
        }
        return addr;
    }

    public Address getAddressTo() {
        Address addr = null;
        switch (type) {
            case ROUTE: addr = route.addressTo; break;
            case RESERVATION: addr = reservation.addressTo; break;
            default: throw new RuntimeException("Unsupported type");
        }
        return addr;
    }

    /**
     * Forwards append unchanged to the getTerm of the object that type selects.
     */
    public CharSequence getTerm(boolean append) {
        CharSequence term = null;
        switch (type) {
            case ROUTE: term = route.getTerm(append); break;
            case RESERVATION: term = reservation.getTerm(append); break;
            default: throw new RuntimeException("Unsupported type");
        }
        return term;
    }

    /**
     * Identifies the entry itself, so a route and a reservation on that same route return
     * different values.
     */
    public int getId() {
        int id = 0;
        switch (type) {
            case ROUTE: id = route.idRoute; break;
            case RESERVATION: id = reservation.idReservation; break;
            default: throw new RuntimeException("Unsupported type");
        }
        return id;
    }

    /**
     * Car icon in blue for a VEHICLE or UNDEFINED route, person icon in orange for a PERSON route
     * or any reservation; a route type outside these cases returns null.
     */
    public IconDrawable getIconDrawable(Context context) {
        IconDrawable icon = null;
        switch (type) {
            case ROUTE: {
                switch (route.type) {
                    case VEHICLE:
                    case UNDEFINED:
                        icon = new IconDrawable(context, OtoIcons.oto_car).colorRes(R.color.text_blue);
                        break;

                    case PERSON:
                        icon = new IconDrawable(context, OtoIcons.oto_person).colorRes(R.color.text_orange);
                        break;
                }
                break;
            }
            case RESERVATION: {
                icon = new IconDrawable(context, OtoIcons.oto_person).colorRes(R.color.text_orange);
                break;
            }
        }
        return icon;
    }

    /**
     * Builds a fresh context from the selected object's id and both addresses' point and full
     * text, so addressFrom and addressTo must be non-null here.
     */
    public RouteManager.RouteContext getRouteContext() {
        RouteManager.RouteContext context = new RouteManager.RouteContext();
        switch (type) {
            case ROUTE:
                context.idRoute = route.id;
                context.fromPt = route.addressFrom.point;
                context.from = route.addressFrom.full;
                context.toPt = route.addressTo.point;
                context.to = route.addressTo.full;
                break;
            case RESERVATION:
                context.idRoute = reservation.idRoute;
                context.fromPt = reservation.addressFrom.point;
                context.from = reservation.addressFrom.full;
                context.toPt = reservation.addressTo.point;
                context.to = reservation.addressTo.full;
                break;
        }
        return context;
    }

    public enum Type {
        @SerializedName("route")
        ROUTE,
        @SerializedName("reservation")
        RESERVATION
    }

    /**
     * Route entry with match counters and two reservation lists, either of which may be null or
     * empty.
     */
    public static class UpcomingRoute extends RouteDetails {
        public int numMatches;
        public int numMatchesUnread;

        public List<ReservationUsers> activeReservations;
        public List<ReservationUsers> waitingReservations;

        /**
         * A missing list and an empty list both count as having none.
         */
        public boolean hasActiveReservations() {
            return activeReservations != null && activeReservations.size() > 0;
        }

        public boolean hasWaitingReservations() {
            return waitingReservations != null && waitingReservations.size() > 0;
        }

        // Passenger as soon as any active reservation has the passenger role, driver otherwise
        public Role getRole() {
            return getReservationsAs(PASSENGER).size() > 0 ? PASSENGER : DRIVER;
        }

        /**
         * Collects, into a new list, the active reservations whose role relative to this route's
         * driver equals the given role; waiting reservations are ignored. Returns an empty list
         * when there are no active reservations, and reads driver.idUser only when at least one
         * exists.
         */
        public List<ReservationUsers> getReservationsAs(Role role) {
            List<ReservationUsers> list = new ArrayList<>();
            if (hasActiveReservations()) {
                for (ReservationUsers reservation : activeReservations) {
                    if (reservation.getRole(this.driver.idUser) == role) {
                        list.add(reservation);
                    }
                }
            }
            return list;
        }
    }
}
