/*
 * Models one day of a ride as filled in by Gson: the day's trip, the driver's route, the commuting
 * users keyed by id, and the points where each user starts and ends. After deserialization,
 * postDeserializeLogic links each ordered user to two points through userPoints, where index 0 is
 * the user's start point and index 1 the end point. The activity checks build on each other: the
 * subclass's isRouteActive(), then isRouteActive(boolean) adds the driver route, then isTripActive
 * adds the trip or user status and expiry. Cancel, restore and driver-position checks use these,
 * and subclasses use getTripStatus as their shared status text.
 */
package eu.quatavan.rest.model.ride;

import android.content.res.Resources;
import android.text.style.StyleSpan;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.gson.annotations.Expose;

import eu.quatavan.R;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.common.ConversationContext;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.ReservationAddress;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;

import io.gsonfire.annotations.PostDeserialize;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import static android.graphics.Typeface.BOLD;

public abstract class RideDay {

    /**
     * A stop on the day's route with its planned times; mDeparture and mArrival may be null, and
     * readers then fall back to the trip's own times.
     */
    public static class Point {
        public enum Type {
            START, END, FROM, TO, PICKUP, DROPOFF
        }

        public int idUser;
        public Address address;
        public String type;
        public Time expectedTime;
        public String description;
        public SqlDateTime mDeparture;
        public SqlDateTime mArrival;

        /**
         * Matches when the lowercase enum name appears anywhere in the type string, so one string
         * can satisfy several types (for example both FROM and PICKUP); a null type string throws
         * NullPointerException.
         */
        public boolean isType(Type type) {
            return this.type.contains(type.name().toLowerCase(Locale.ROOT));
        }
    }

    public static class Trip {
        public SqlDateTime     date;
        public SqlDateTime     end;
        public TripStatus      status;
        public Integer         diff;
    }

    public static class ConversationContextByUser {
        /** the conversation hash */
        public String hash;
    }

    static class BaseUser extends eu.quatavan.rest.model.common.User {
        public Role role;
        public ConversationContext       conversationContext;
        public ConversationContextByUser conversationContextByUser;

        /**
         * Builds a context only when the server sent one, addressed to this user through idUserTo;
         * otherwise returns null.
         */
        public ConversationManager.ConversationContext getConversationContext() {
            if (conversationContext != null) {
                ConversationManager.ConversationContext context = new ConversationManager.ConversationContext();
                context.idUserTo = this.idUser;
                context.idRoute = conversationContext.idRoute;
                context.from = conversationContext.from;
                context.fromPt = conversationContext.fromPt;
                context.to = conversationContext.to;
                context.toPt = conversationContext.toPt;
                return context;
            }
            return null;
        }
    }

    public static class WaitingUser extends BaseUser {
        public ReservationDetails reservation;
        public Address            addressFrom;
        public Address            addressTo;
    }

    public static class User extends BaseUser {
        public TripStatus       status;
        public SqlDateTime      departure;
        public ReservationAddress reservation;
        @Expose(serialize = false, deserialize = false)
        public Point mPointFrom;
        @Expose(serialize = false, deserialize = false)
        public Point mPointTo;
    }

    /**
     * Runs once Gson has filled the fields; every id in usersOrder must be present in users and in
     * userPoints with at least two point ids, or this throws.
     */
    @PostDeserialize
    public void postDeserializeLogic() {
        for (int idUser : usersOrder) {
            users.get(idUser).mPointFrom = points.get(userPoints.get(idUser).get(0));
            users.get(idUser).mPointTo   = points.get(userPoints.get(idUser).get(1));
        }
    }

    public SqlDate                         date;
    public Trip                            trip;
    public RouteDetails                    driverRoute;
    public Map<Integer, User>              users;
    public List<Integer>                   usersOrder;
    public List<WaitingUser>               waitingUsers;
    /**
     * User id to that user's point ids: index 0 is the start point and index 1 the end point, as
     * read by postDeserializeLogic, getPositionPeriod and getTripStatus.
     */
    public Map<Integer, List<Integer>> userPoints;
    public Map<Integer, Point>             points;
    public List<List<Integer>>             pointsOrder;

    /**
     * Keeps the order of usersOrder; an id missing from users gives a null entry rather than being
     * skipped.
     */
    public List<User> getUsersInOrder() {
        return Stream.of(usersOrder).map((id) -> users.get(id)).collect(Collectors.toList());
    }

    public boolean isCommuter(int idUser) {
        return users != null && users.get(idUser) != null;
    }

    /**
     * && binds tighter than ||, so a driver route is always required, plus either more than one
     * user or, with includeWaiting, more than one waiting user.
     */
    public boolean hasCommuters(boolean includeWaiting) {
        return driverRoute != null &&
                (users != null && users.size() > 1 ||
                (includeWaiting && waitingUsers != null && waitingUsers.size() > 1));
    }

    public boolean isExpired() {
        // A trip whose end is already past counts as expired; trip must be non-null.
        return trip.end.before(new Date());
    }

    protected abstract boolean isRouteActive();

    /**
     * With forMyUser false only the subclass rule counts; with true the driver route must also
     * exist and be enabled.
     */
    public boolean isRouteActive(boolean forMyUser) {
        if (isRouteActive()) {
            return !forMyUser || driverRoute != null && driverRoute.status.isEnabled();
        }
        return false;
    }

    public boolean isTripActive(boolean forMyUser) {
        // Uses the trip's own status, whereas the per-user overload below uses the user's status
        // instead.
        return isRouteActive(forMyUser) && trip.status.isEnabled() && !isExpired();
    }

    public boolean isTripActive(int idUser, boolean forMyUser) {
        boolean userEnabled = isCommuter(idUser) && users.get(idUser).status.isEnabled();
        return isRouteActive(forMyUser) && userEnabled && !isExpired();
    }

    public abstract CharSequence getTerm(boolean relative);

    public abstract boolean isCyclic();

    public abstract int getId();

    public abstract Integer getDays();

    public abstract RideGeneral.RideType getType();

    public abstract Address getAddressFrom();

    public abstract Address getAddressTo();

    public abstract Route.DateType getDateType();

    public abstract CharSequence getCaption();

    public boolean canBeCancelled(int idUser) {
        // The user's role sets forMyUser, so for a driver the driver route must also be enabled;
        // within this class a commuter can always be either cancelled or restored, never both.
        return isCommuter(idUser) && isTripActive(idUser, users.get(idUser).role == Role.DRIVER);
    }

    public boolean canBeRestored(int idUser) {
        return isCommuter(idUser) && !isTripActive(idUser, users.get(idUser).role == Role.DRIVER);
    }

    /**
     * Marker for the mode argument, which takes GENERAL or TRIP to choose absolute or relative
     * times in getTripStatus.
     */
    public @interface StatusMode { }
    public static final int GENERAL = 0;
    public static final int TRIP    = 1;

    public abstract CharSequence getStatus(Resources resources, int idUser, @StatusMode int forMode);

    public User me() {
        // get current logged in user
        OtoPreferences.User user = OtoPreferences.getInstance().getUser();
        // assume commuters are checked for it
        return users.get(user.idUser);
    }

    /**
     * Has the passenger access to the driver position on this day?
     * @param idUser the passenger identifier
     * @return true if the driver's position can be loaded, false otherwise
     */
    public boolean canGetDriverPosition(int idUser) {
        if (driverRoute == null) {
            return false;
        }
        // forMyUser is true here, so an enabled driver route is needed as well as an enabled
        // passenger.
        if (!isTripActive(idUser, true)) {
            return false;
        }
        // Example: departure 08:00 and arrival 09:00 give 07:30 to 09:30, so at 07:45 the position
        // is allowed and at 09:40 it is not.
        Interval period = getPositionPeriod(idUser);
        return period.containsNow();
    }

    // how long before trip departure driver position is allowed to show up?
    private static final int ALLOW_LOCATION_BEFORE_TRIP = 30 * 60;

    // how long after trip end driver position is allowed to show up?
    private static final int ALLOW_LOCATION_AFTER_TRIP = 30 * 60;

    /**
     * Helper to retrieve the period of time when driver's position is to be displayed
     * to passenger. The period starts ALLOW_LOCATION_BEFORE_TRIP seconds before the passenger's departure
     * from the start point and ends ALLOW_LOCATION_AFTER_TRIP seconds after the arrival at the end point.
     * @param idUser the passenger identifier
     * @return the period interval
     */
    public Interval getPositionPeriod(int idUser) {
        // The passenger's own boarding and leaving times; when either is null the trip start or
        // end is used in its place.
        SqlDateTime before = points.get(userPoints.get(idUser).get(0)).mDeparture;
        SqlDateTime after  = points.get(userPoints.get(idUser).get(1)).mArrival;

        DateTime startDate = new DateTime(before == null ? trip.date : before);
        startDate = startDate.minusSeconds(ALLOW_LOCATION_BEFORE_TRIP);
        DateTime endDate   = new DateTime(after == null ? trip.end : after);
        endDate = endDate.plusSeconds(ALLOW_LOCATION_AFTER_TRIP);

        Log.d("getPositionPeriod", "date="+trip.date+", before="+startDate+", after="+endDate);
        // Joda's Interval throws if the end falls before the start.
        return new Interval(startDate, endDate);
    }

    protected CharSequence getTripStatus(Resources resources, int idUser, @StatusMode int forMode) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Disabled statuses map to fixed messages, with ROUTE_DELETED, BEFORE and AFTER sharing
        // the weekday message; the enabled ones (ACTIVE, DRIVER_CONFIRMED, PASSENGER_WAITING)
        // reach the default branch and show times.
        switch (trip.status) {
            case ROUTE_DELETED:
            case WEEKDAY_NOT_MATCH:
            case BEFORE:
            case AFTER:
                builder.append(resources.getString(R.string.ride_weekday_not_match), new StyleSpan(BOLD));
                break;
            case PASSENGER_EXCLUDED:
            case PASSENGER_CANCELED:
                // passenger must have cancelled his ride
                builder.append(resources.getString(R.string.ride_passenger_cancelled_trip), new StyleSpan(BOLD));
                break;
            case DRIVER_EXCLUDED:
                // driver must have cancelled this instance of the route
                builder.append(resources.getString(R.string.ride_driver_cancelled_trip), new StyleSpan(BOLD));
                break;
            default: switch (forMode) {
                case GENERAL: {
                    // show the user's departure and arrival times
                    final SqlDateTime departure = points.get(userPoints.get(idUser).get(0)).mDeparture;
                    final SqlDateTime arrival   = points.get(userPoints.get(idUser).get(1)).mArrival;
                    if (departure != null) {
                        builder.append(resources.getString(R.string.ride_departure_at) + " " + DateUtils.format(DateUtils.Format.OTO_TIME, departure), new StyleSpan(BOLD));
                    }
                    if (arrival != null) {
                        // Adds the separator only when a departure was written first.
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(resources.getString(R.string.ride_arrival_at) + " " + DateUtils.format(DateUtils.Format.OTO_TIME, arrival), new StyleSpan(BOLD));
                    }
                }
                break;
                case TRIP:
                    final Date departure = points.get(userPoints.get(idUser).get(0)).mDeparture;
                    final Date arrival   = points.get(userPoints.get(idUser).get(1)).mArrival;
                    if (departure != null) {
                        final Date now       = new Date();
                        // Once departure has passed and an arrival is known, the arrival is shown:
                        // with departure 08:00 and now 08:10 the text is the relative arrival;
                        // before 08:00 it is the relative departure. With no departure nothing is
                        // added and the result is empty.
                        if (now.after(departure) && arrival != null) {
                            final String relativeArrival = DateUtils.getRelativeDateTimeString(arrival.getTime(), false).toString().toLowerCase();
                            // The localized string carries a "[relative]" placeholder that gets
                            // the lowercased relative time.
                            builder.append(resources.getString(R.string._arrival_relative).replace("[relative]", relativeArrival), new StyleSpan(BOLD));
                        } else {
                            final String relativeDeparture = DateUtils.getRelativeDateTimeString(departure.getTime(), false).toString().toLowerCase();
                            builder.append(resources.getString(R.string._leave_relative).replace("[relative]", relativeDeparture), new StyleSpan(BOLD));
                        }
                    }
                    break;
            }
            break;
        }
        return builder;
    }
}
