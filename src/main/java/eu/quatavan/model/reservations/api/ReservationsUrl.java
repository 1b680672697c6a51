/*
 * Builds request URLs for the reservations module of the API. Each static factory creates an
 * instance with a method name, then puts that call's parameters. Each reserve and manage factory
 * also adds a hash signing the id. Manage actions take their act value from ManageType, and the
 * user role chooses between driver and passenger hashes. The nested Hash enum prefixes keys before
 * hashing so that reservation and route lookups are signed differently.
 */
package eu.quatavan.model.reservations.api;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.routes.api.DateType;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.Normalizer;
import eu.quatavan.util.OtoSecurity;

import java.util.Date;
import java.util.Locale;

public class ReservationsUrl extends OtoApiUrl
{
    /**
     * Module name passed to OtoApiUrl by the constructor for every request built here.
     */
    public static final String           MODULE           = "reservations";
    
    /**
     * Most manage factories send the lowercased name as act, so DECLINE becomes "decline";
     * CANCEL_TRIP goes through Normalizer.toCamelCase instead.
     */
    public static enum ManageType
    {
      ACCEPT,
      DECLINE,
      CANCEL,
      CANCEL_TRIP,
      RESTORE;
    }
    
    /**
     * The role picks both the who value and whether the key is built with the driver or the
     * passenger hash.
     */
    public static enum UserType
    {
      DRIVER,
      PASSENGER;
    }
    
    /**
     * Sets the module first, then the method; every factory below goes through this constructor.
     */
    public ReservationsUrl(String method)
    {
        super(MODULE);
        setMethod(method);
    }
    
    /**
     * Adds the search endpoints as text plus points converted by LatLngUtils.toLonLat, with
     * search_type fixed to ROUTE, and returns this for chaining.
     */
    public ReservationsUrl addContext(String from, LatLng fromPt, String to, LatLng toPt)
    {
        put("search_from", from);
        put("search_fromPt", LatLngUtils.toLonLat(fromPt));
        put("search_to", to);
        put("search_toPt", LatLngUtils.toLonLat(toPt));
        put("search_type", "ROUTE");

        return this;
    }
    
    /**
     * Signs with the nested Hash, so id 42 is hashed as the keys reservationId and 42 through
     * OtoSecurity.Hash.RESERVATION.
     */
    public static ReservationsUrl forReservationById(int idReservation)
    {
        final ReservationsUrl url = new ReservationsUrl("getReservations");
        url.put("type", "RESERVATION");
        url.put("idReservation", Integer.valueOf(idReservation));
        url.put("reservationHash", Hash.RESERVATION.getHash(new String[]{String.valueOf(idReservation)}));
        return url;
    }
    /**
     * getReservations params {
     * 'type': 'RESERVATION', // 'ROUTE' or 'RESERVATION'
     * 'idReservation': num, // for single reservation
     * 'idRoute': num, // for reservations by idRoute
     * 'reservationHash': str // hash of idReservation or idRoute
     * }
     */
    public static ReservationsUrl forReservationByRoute(int idRoute)
    {
        final ReservationsUrl url = new ReservationsUrl("getReservations");
        url.put("type", "ROUTE");
        url.put("idRoute", Integer.valueOf(idRoute));
        // The routeId prefix keeps a route hash apart from a reservation hash for the same number,
        // as route 42 hashes routeId and 42.
        url.put("reservationHash", Hash.ROUTE.getHash(new String[]{String.valueOf(idRoute)}));
        return url;
    }
    
    
    /**
     * reserve params {
     * 'idRoute': num,
     * 'secure': hash(idRoute),
     * 'resRooms': num, // number of seats to reserve
     * 'resDateType': str, // 'set' or 'periodic'
     * 'resDate': date string, // for single dates
     * 'resFromDate': date string, // for periodic reservations
     * 'resToDate': date string, // for periodic reservations
     * 'resDays' : num, // for periodic reservations
     * }
     */
    public static ReservationsUrl forReserve(int idRoute, int rooms, Date date)
    {
        ReservationsUrl url = new ReservationsUrl("reserve");
        url.put("idRoute", idRoute);
        // Unlike getReservations, secure is the RESERVATION hash of the bare route id, with no
        // prefix added.
        url.put("secure", OtoSecurity.Hash.RESERVATION.getHash(String.valueOf(idRoute)));
        url.put("resRooms", rooms);
        url.put("resDateType", DateType.SET.name().toLowerCase(Locale.getDefault()));
        // With a null date the request carries no resDate, only the route, seats and type.
        if (date != null)
        {
            url.put("resDate", DateUtils.format(DateUtils.Format.OTO_DATE, date));
        }
        return url;
    }
    
    public static ReservationsUrl forReserve(int idRoute, int rooms, int daysFilter, Date dateFrom, Date dateTo)
    {
        ReservationsUrl url = new ReservationsUrl("reserve");
        url.put("idRoute", idRoute);
        url.put("secure", OtoSecurity.Hash.RESERVATION.getHash(String.valueOf(idRoute)));
        url.put("resRooms", rooms);
        url.put("resDateType", DateType.PERIODIC.name().toLowerCase(Locale.ROOT));
        // The days value is sent unchanged; each bound of the period is optional and is left out
        // when null.
        url.put("resDays", daysFilter);
        if (dateFrom != null)
        {
            url.put("resFromDate", DateUtils.format(DateUtils.Format.OTO_DATE, dateFrom));
        }
        if (dateTo != null)
        {
            url.put("resToDate", DateUtils.format(DateUtils.Format.OTO_DATE, dateTo));
        }
        return url;
    }
    
    /**
     * manage params {
     * 'idReservation': num,
     * 'act': str, // action taken from ManageType
     * 'key': str hash(idReservation),
     * 'who': str 'driver', 'passenger', // for 'cancel' and 'restore'
     * }
     */
    public static ReservationsUrl forAccept(int idReservation)
    {
        ReservationsUrl url = new ReservationsUrl("manage");
        url.put("act", ManageType.ACCEPT.name().toLowerCase(Locale.getDefault()));
        url.put("idReservation", idReservation);
        // Accept and decline are always signed with the driver hash of the reservation id.
        url.put("key", OtoSecurity.Hash.RESERVATION_DRIVER.getHash(String.valueOf(idReservation)));
        return url;
    }
    
    public static ReservationsUrl forDecline(int idReservation)
    {
        ReservationsUrl url = new ReservationsUrl("manage");
        url.put("act", ManageType.DECLINE.name().toLowerCase(Locale.ROOT));
        url.put("idReservation", idReservation);
        url.put("key", OtoSecurity.Hash.RESERVATION_DRIVER.getHash(String.valueOf(idReservation)));
        return url;
    }
    
    public static ReservationsUrl forCancel(int idReservation, UserType who)
    {
        ReservationsUrl url = new ReservationsUrl("manage");
        url.put("act", ManageType.CANCEL.name().toLowerCase(Locale.getDefault()));
        url.put("idReservation", idReservation);
        // A DRIVER role picks the driver hash; any other value, null included, picks the passenger
        // hash. A null role still throws on who.name() in the next line.
        url.put("key", (who == UserType.DRIVER ? OtoSecurity.Hash.RESERVATION_DRIVER : OtoSecurity.Hash.RESERVATION_PASSENGER).getHash(String.valueOf(idReservation)));
        url.put("who", who.name().toLowerCase(Locale.ROOT));
        return url;
    }
    
    public static ReservationsUrl forRestore(int idReservation, UserType who)
    {
        ReservationsUrl url = new ReservationsUrl("manage");
        url.put("act", ManageType.RESTORE.name().toLowerCase(Locale.getDefault()));
        url.put("idReservation", idReservation);
        // Restore uses the same role rules as cancel: the hash follows the role and who carries
        // its lowercased name.
        url.put("key", (who == UserType.DRIVER ? OtoSecurity.Hash.RESERVATION_DRIVER : OtoSecurity.Hash.RESERVATION_PASSENGER).getHash(String.valueOf(idReservation)));
        url.put("who", who.name().toLowerCase(Locale.ROOT));
        return url;
    }
    
    public static ReservationsUrl forCancelTrip(int idReservation, Date dateIdentifier)
    {
        ReservationsUrl url = new ReservationsUrl("manage");
        // The act comes from Normalizer.toCamelCase on the enum name instead of the lowercasing
        // used by the other manage factories.
        url.put("act", Normalizer.toCamelCase(ManageType.CANCEL_TRIP.name(), true));
        // Formatted with OTO_DATE; unlike the reserve factories there is no null check, so the
        // value goes straight to DateUtils.format.
        url.put("date", DateUtils.format(DateUtils.Format.OTO_DATE, dateIdentifier));
        url.put("idReservation", idReservation);
        // Trip cancellation is always signed with the passenger hash.
        url.put("key", OtoSecurity.Hash.RESERVATION_PASSENGER.getHash(String.valueOf(idReservation)));
        return url;
    }
    
    /**
     * subscribe params {
     * 'idRoute': num,
     * 'idUser': optional num, // sent only when positive
     * }
     */
    public static ReservationsUrl forSubscribe(int idRoute, int idUser)
    {
        // Subscribe, unsubscribe and isSubscriber build identical parameters and differ only in
        // the method name.
        final ReservationsUrl url = new ReservationsUrl("subscribe");
        url.put("idRoute", Integer.valueOf(idRoute));
        if (idUser > 0)
        {
            url.put("idUser", Integer.valueOf(idUser));
        }
        return url;
    }
    
    /**
     * unsubscribe params {
     * 'idRoute': num,
     * 'idUser': optional num, // sent only when positive
     * }
     */
    public static ReservationsUrl forUnsubscribe(int idRoute, int idUser)
    {
        final ReservationsUrl url = new ReservationsUrl("unsubscribe");
        url.put("idRoute", Integer.valueOf(idRoute));
        if (idUser > 0)
        {
            url.put("idUser", Integer.valueOf(idUser));
        }
        return url;
    }
    
    /**
     * isSubscriber params {
     * 'idRoute': num,
     * 'idUser': optional num, // sent only when positive
     * }
     */
    public static ReservationsUrl forIsSubscriber(int idRoute, int idUser)
    {
        final ReservationsUrl url = new ReservationsUrl("isSubscriber");
        url.put("idRoute", Integer.valueOf(idRoute));
        if (idUser > 0)
        {
            url.put("idUser", Integer.valueOf(idUser));
        }
        return url;
    }
    
    /**
     * getSubscriptions params {
     * 'type': 'ROUTE', // 'ROUTE' or 'USER'
     * 'idRoute': num, // for subscriptions by route
     * 'idUser': num, // for subscriptions by user
     * }
     */
    public static ReservationsUrl forSubscriptionsByRoute(int idRoute)
    {
        final ReservationsUrl url = new ReservationsUrl("getSubscriptions");
        url.put("type", "ROUTE");
        url.put("idRoute", Integer.valueOf(idRoute));
        return url;
    }
    
    /**
     * getSubscriptions params {
     * 'type': 'USER', // 'ROUTE' or 'USER'
     * 'idRoute': num, // for subscriptions by route
     * 'idUser': num, // for subscriptions by user
     * }
     */
    public static ReservationsUrl forSubscriptionsAll()
    {
        final ReservationsUrl url = new ReservationsUrl("getSubscriptions");
        url.put("type", "USER");
        // Reads the id from the stored user in OtoPreferences at build time, so a user must
        // already be stored.
        url.put("idUser", Integer.valueOf(OtoPreferences.getInstance().getUser().idUser));
        return url;
    }
    
    /**
     * Both constants hash through the same OtoSecurity.Hash.RESERVATION, so only the prefix tells
     * a reservation key from a route key.
     */
    public static enum Hash
    {
        RESERVATION("reservationId"),
        ROUTE("routeId");
        
        private String mPrefix;
        
        private Hash(String prefix)
        {
            mPrefix = prefix;
        }

        public String getHash(String[] keys)
        {
            // Makes the array one longer, puts the prefix at index 0 and shifts the keys up by
            // one. An empty key array hashes just the prefix.
            String[] keysWithPrefix = new String[keys.length + 1];
            keysWithPrefix[0] = mPrefix;
            System.arraycopy(keys, 0, keysWithPrefix, 1, keys.length);
            
            return OtoSecurity.Hash.RESERVATION.getHash(keysWithPrefix);
        }
    }
}
