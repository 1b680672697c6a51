/*
 * Response models for the reservations API. ReservationsResponse carries the list of reservations,
 * and its nested classes describe the users, route and partial endpoints that each Reservation
 * points to. Fields are filled by key through the Google HTTP client's @Key mapping. The User id
 * also carries a Gson name, so either parser maps the JSON "id" to idUser.
 */
package eu.quatavan.model.reservations.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.OtoDate;
import eu.quatavan.api.gson.SqlDateTimeSec;
import eu.quatavan.api.gson.Time;
import eu.quatavan.model.routes.api.Address;
import eu.quatavan.model.routes.api.DateType;
import eu.quatavan.model.routes.api.Type;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class ReservationsResponse extends BaseApiResponse implements Serializable
{
    private static final long serialVersionUID = -2472150219411069931L;
    /**
     * Reservations returned by getReservations; each one links to the nested User, Route and
     * Partial types below.
     */
    @Key public List<Reservation>    reservations;
    
    public static class User implements Serializable
    {
        private static final long serialVersionUID = -1620208744527015722L;
        @Key("id") @SerializedName("id") public int idUser;
        @Key public String                   shortName;
        @Key public String                   photoUrl;
        @Key public String                   hash;
        @Key public String                   phoneUrl;
        @Key public String                   url;
    }
    
    /**
     * One end of a reservation's partial trip; its address text and point are what
     * Reservation.isMatch compares against a search context.
     */
    public static class PartalElement implements Serializable
    {
        private static final long serialVersionUID = -6460314529667995093L;
        @Key public Address                  address;
        @Key public int                      time;
        @Key public float                    position;
    }
    
    /**
     * Pairs the start and end of a reservation's partial trip; price is kept as a string, unlike
     * Route.fullPrice.
     */
    public static class Partial implements Serializable
    {
        private static final long serialVersionUID = 5301007328480141668L;
        @Key public PartalElement            from;
        @Key public PartalElement            to;
        @Key public String                   searchType;
        @Key public String                   price;
        @Key public boolean                  isEntire;
    }
    
    /**
     * Declares no keyed fields, so a parsed waypoint keeps none of its JSON values; only the
     * list's size carries over.
     */
    public static class Waypoint implements Serializable
    {
        private static final long serialVersionUID = 5129706131660286306L;
    }
    
    /**
     * Route that a reservation belongs to; idRoute is the value Reservation.isMatch compares with
     * the search context.
     */
    public static class Route implements Serializable
    {
        private static final long serialVersionUID = -4706429427896404596L;
        @Key public float                    fullPrice;
        @Key public String                   price;
        @Key public int                      days2go;
        @Key public int                      distance;
        @Key public Type                     type;
        @Key public SqlDateTimeSec           dtActiveTo;
        @Key public int                      days;
        @Key public Address                  addressFrom;
        @Key public int                      idRouteGIS;
        @Key public int                      idCarnet;
        @Key public boolean                  priceNegotiable;
        @Key public DateType                 dateType;
        @Key public int                      idRoute;
        @Key public OtoDate                  date;
        @Key public Time                     tEnd;
        @Key public Time                     tStart;
        @Key public String                   term;
        @Key public Address                  addressTo;
        @Key public String                   friendlyTerm;
        @Key public String                   visibility;
        @Key public List<Waypoint>           waypoints;
    }
}
