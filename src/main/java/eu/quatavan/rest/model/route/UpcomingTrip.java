/*
 * Common base for the items of an upcoming-trips list; each item wraps either a route or a
 * reservation, and the type field tells the two apart. Subclasses read the id, date, caption,
 * status, expiry, addresses and route context from their wrapped object. The base combines status
 * and expiry into isActive and into a caption for inactive items. UpcomingRoute and
 * UpcomingReservation are the Gson shapes that those subclasses wrap.
 */
package eu.quatavan.rest.model.route;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.reservation.ReservationAddress;
import eu.quatavan.rest.model.reservation.ReservationUsers;
import eu.quatavan.rest.model.ride.TripStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class UpcomingTrip {

    public static enum Type {
        @SerializedName("route") ROUTE,
        @SerializedName("reservation") RESERVATION;
    }

    public Type type;

    public abstract int getId();
    public abstract SqlDate getDate();
    public abstract String getCaption();
    public abstract TripStatus getStatus();
    public abstract boolean isExpired();
    public abstract Address getAddressFrom();
    public abstract Address getAddressTo();
    public abstract RouteManager.RouteContext getRouteContext();

    public final boolean isActive() {
        // Final, so both kinds share one rule: the status must be enabled and the trip must not be
        // expired.
        return getStatus().isEnabled() && !isExpired();
    }

    public CharSequence getInactiveCaption(Context ctx) {
        // Exclusion, cancellation, deletion and weekday mismatch read as cancelled, and BEFORE and
        // AFTER as finished. For the live statuses, expiry decides; for example, ACTIVE with its
        // end in the past shows finished. Any status not listed returns null.
        switch (getStatus()) {
            case DRIVER_EXCLUDED:
            case PASSENGER_EXCLUDED:
            case PASSENGER_CANCELED:
                return ctx.getString(R.string.cancelled);

            case BEFORE:
            case AFTER:
                return ctx.getString(R.string.finished);

            case ROUTE_DELETED:
            case WEEKDAY_NOT_MATCH:
                return ctx.getString(R.string.cancelled);

            case PASSENGER_WAITING:
            case DRIVER_CONFIRMED:
            case ACTIVE:
                if (isExpired()) {
                    return ctx.getString(R.string.finished);
                } else {
                    return ctx.getString(R.string.cancelled);
                }
        }
        return null;
    }

    public static class UpcomingRoute extends Route {
        public Route.Trip trip;
        public int numMatches;
        public int numMatchesUnread;
        public List<ReservationUsers> activeReservations;
        public List<ReservationUsers> waitingReservations;
        public boolean hasActiveReservations() {
            return activeReservations != null && activeReservations.size() > 0;
        }
        public boolean hasWaitingReservations() {
            return waitingReservations != null && waitingReservations.size() > 0;
        }
        public int numActiveReservations() {
            // A null list counts as zero, consistent with the has methods above.
            return activeReservations != null ? activeReservations.size() : 0 ;
        }
        public int numWaitingReservations() {
            return waitingReservations != null ? waitingReservations.size() : 0 ;
        }

        public Role getRole() {
            // Returns PASSENGER when any active reservation reports PASSENGER from getRole for the
            // driver's id, and DRIVER otherwise, including when there are no active reservations.
            return getReservationsAs(Role.PASSENGER).size() > 0 ? Role.PASSENGER : Role.DRIVER;
        }

        public List<ReservationUsers> getReservationsAs(Role r) {
            List<ReservationUsers> l = new ArrayList<>();

            // Only active reservations are checked; waiting reservations never appear in the
            // result.
            if (hasActiveReservations()) {
                for (ReservationUsers ru : activeReservations) {
                    if (ru.getRole(driver.idUser) == r) {
                        l.add(ru);
                    }
                }
            }
            return l;
        }
    }

    public static class UpcomingReservation extends ReservationAddress {
        public Reservation.Trip trip;
    }


}
