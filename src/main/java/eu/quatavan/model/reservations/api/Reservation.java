/*
 * Holds one reservation parsed from the reservations API, with its route, both users, status, seat
 * count and partial endpoints. getTitle turns the status into a localized line through the
 * application's resources. The isMatch overloads decide whether the reservation fits a route
 * search context. The four-argument form checks driver and passenger ids first and then calls the
 * one-argument form. That form compares route ids and, only when the static flags enable it, the
 * partial endpoints' addresses and points.
 */
package eu.quatavan.model.reservations.api;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.api.gson.OtoDate;
import eu.quatavan.api.gson.OtoDateTime;
import eu.quatavan.api.gson.SqlDateTimeSec;
import eu.quatavan.api.gson.TimestampDate;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.routes.RoutesManager;
import eu.quatavan.model.routes.api.DateType;
import eu.quatavan.util.LatLngUtils;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Reservation implements Serializable
{
    private static final long        serialVersionUID = -7456705571549367744L;

    /**
     * Both match flags start false and nothing shown sets them, so by default isMatch compares
     * only route ids.
     */
    private static boolean           MATCH_RESERVATION_LOCATIONS = false;
    private static boolean           MATCH_RESERVATION_POINTS = false;
    /**
     * Radius in meters for each endpoint when point matching is on; each endpoint is checked on
     * its own, so both must lie within 1000 m.
     */
    private static float             RESERVATION_POINTS_WITHIN_METERS = 1000;
    
    @Key public ReservationsResponse.Route   route;
    @Key public ReservationsResponse.User    driver;
    @Key public ReservationsResponse.User    passenger;
    @Key public ReservationStatus    status;
    @Key public int                  idCarnet;
    @Key public SqlDateTimeSec       sqlDtCreate;
    @Key public OtoDateTime          dtCreate;
    @Key public int                  idReservation;
    @Key public TimestampDate        expirationTime;
    @Key public DateType             dateType;
    @Key public OtoDate              date;
    @Key public String               weekdays;
    @Key public String               term;
    @Key public int                  secondsLeft;
    @Key public int                  secondsFromCreate;
    /**
     * Seat count; getTitle picks the singular string only for exactly 1, and any other value,
     * including 0, takes the plural form.
     */
    @Key public int                  rooms;
    /**
     * Source of the from and to addresses that isMatch compares with the context; it is only
     * dereferenced when one of the match flags is on.
     */
    @Key public ReservationsResponse.Partial partial;
    @Key public String               description;
    
    public static enum ReservationStatus
    {
        @SerializedName("waiting")           WAITING,
        @SerializedName("accepted")          ACCEPTED,
        @SerializedName("declined")          DECLINED,
        @SerializedName("driverCancelled")   DRIVER_CANCELLED,
        @SerializedName("passengerCancelled") PASSENGER_CANCELLED,
        @SerializedName("cancelled")         CANCELLED,
        @SerializedName("expired")           EXPIRED;
    }
    
    /**
     * Chooses a string by status. WAITING and ACCEPTED both fall to the default branch, which uses
     * the passenger name and rooms. For example, with rooms 3 it formats
     * reservation_status_set_rooms with the name, 3 and the plural of seats for 3. A null status
     * makes the switch throw NullPointerException. The DECLINED and DRIVER_CANCELLED branches need
     * driver to be set. This only works once the application context is available.
     */
    @SuppressLint("DefaultLocale")
    public String getTitle()
    {
        final Resources resources = IocApplication.getAppContext().getResources();
        
        return switch (status)
        {
            case DECLINED -> resources.getString(R.string.reservation_status_declined, driver.shortName);
            case DRIVER_CANCELLED -> resources.getString(R.string.reservation_status_driver_cancelled, driver.shortName);
            case PASSENGER_CANCELLED -> resources.getString(R.string.reservation_status_passenger_cancelled, passenger.shortName);
            case CANCELLED -> resources.getString(R.string.reservation_status_cancelled);
            case EXPIRED -> resources.getString(R.string.reservation_status_expired);
            default -> (rooms == 1) ? resources.getString(R.string.reservation_status_set_room, passenger.shortName) : resources.getString(R.string.reservation_status_set_rooms, passenger.shortName, rooms, resources.getQuantityString(R.plurals.seats, rooms));
        };
    }

    /**
     * Matches by route id alone unless the static flags add checks; all enabled checks must pass.
     */
    public boolean isMatch(final RoutesManager.RouteContext context)
    {
        final boolean isIdsMatch = (context.idRoute == route.idRoute);
        
        final boolean isContextLocationsMatch;
        
        if (MATCH_RESERVATION_LOCATIONS)
        {
            // Compares the address text of both ends case-insensitively; context.from and
            // context.to must be non-null or the call throws.
            isContextLocationsMatch = (context.from.equalsIgnoreCase(partial.from.address.resultAddress)
                                       && context.to.equalsIgnoreCase(partial.to.address.resultAddress));
        }
        else
        {
            isContextLocationsMatch = true;
        }
        
        final boolean isContextPointsMatch;
        
        if (MATCH_RESERVATION_POINTS)
        {
            // Each context point must lie within RESERVATION_POINTS_WITHIN_METERS of the matching
            // partial point.
            isContextPointsMatch = (LatLngUtils.pointsWithin(context.fromPt, partial.from.address.point, RESERVATION_POINTS_WITHIN_METERS)
                                    && LatLngUtils.pointsWithin(context.toPt, partial.to.address.point, RESERVATION_POINTS_WITHIN_METERS));
        }
        else
        {
            isContextPointsMatch = true;
        }
        
        return isIdsMatch && isContextLocationsMatch && isContextPointsMatch;
    }
    
    /**
     * In strict mode driver and passenger must match their own ids. Otherwise each may hold either
     * id, so roles may be swapped.
     */
    public boolean isMatch(final RoutesManager.RouteContext context,
                           final int idDriver,
                           final int idPassenger,
                           final boolean strict)
    {
        final boolean isDriverMatch;
        
        if (strict)
        {
            isDriverMatch = (driver.idUser == idDriver);
        }
        else
        {
            isDriverMatch = (driver.idUser == idDriver) || (driver.idUser == idPassenger);
        }
        
        final boolean isPassengerMatch;
        
        if (strict)
        {
            isPassengerMatch = (passenger.idUser == idPassenger);
        }
        else
        {
            isPassengerMatch = (passenger.idUser == idDriver) || (passenger.idUser == idPassenger);
        }
        
        // Short-circuit order means the route check runs only after both user checks pass.
        return isDriverMatch && isPassengerMatch && isMatch(context);
    }
}
