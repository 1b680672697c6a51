/*
 * Response model for one route's details, held in the details field. The nested classes mirror the
 * JSON: route, driver and passengers, vehicle, the spot list and index pointers. Each field has
 * @Key for the Google API client parser; hyphenated names also carry @SerializedName so Gson maps
 * them the same way. getConversationContext reads the driver and the START and END spots to seed a
 * conversation about the route.
 */
package eu.quatavan.model.routes.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.SqlDateTimeSec;
import eu.quatavan.api.gson.TimestampDate;
import eu.quatavan.model.conversations.ConversationsManager;
import eu.quatavan.model.search.api.SearchRoutes;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RouteDetails extends BaseApiResponse {

    @SuppressWarnings("WeakerAccess")
    public static class Address implements Serializable {

        private static final long serialVersionUID = -6510334209822655447L;

        @Key
        public String street;

        @Key
        public String city;

        @Key
        public String country;

        @Key
        public String full;

        @Key
        public LatLng point;

        /**
         * Appends the country only when the full text does not already contain it, e.g. full "Main
         * 1, City" with country "X" gives "Main 1, City, X"; both strings must be non-null.
         */
        public String getAddress() {

            return !full.contains(country) ? full + ", " + country : full;
        }
    }

    /**
     * Declares no mapped fields, so a context object in the response parses to an empty instance.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Context implements Serializable {

        private static final long serialVersionUID = 4486190314429963129L;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Pointers implements Serializable {

        private static final long serialVersionUID = 799872480407667534L;

        @Key
        public int start;

        @Key
        public int from;

        @Key
        public int to;

        @Key
        public int end;

        /**
         * Java names cannot contain hyphens, so each hyphenated JSON name is given explicitly to
         * both parsers.
         */
        @Key("segment-start")
        @SerializedName("segment-start")
        public int segmentStart;

        @Key("segment-end")
        @SerializedName("segment-end")
        public int segmentEnd;

        @Key("route-start")
        @SerializedName("route-start")
        public int routeStart;

        @Key("route-end")
        @SerializedName("route-end")
        public int routeEnd;

        @Key
        public List<Integer> waypoint;

        @Key("segment-inside")
        @SerializedName("segment-inside")
        public List<Integer> segmentInside;

        @Key("segment-outside")
        @SerializedName("segment-outside")
        public List<Integer> segmentOutside;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Spot implements Serializable {

        private static final long serialVersionUID = -8836191589576954403L;

        @Key
        public String type;

        @Key
        public TimestampDate time;

        @Key
        public String relativeDay;

        @Key
        public float position;

        @Key
        public boolean estimated;

        @Key
        public Address address;

        /**
         * Turns the constant name into lower case with hyphens and does a substring test, so START
         * ("start") also matches a spot typed "route-start" or "segment-start".
         */
        public boolean isType(SearchRoutes.SpotType type) {

            String name = type.name().toLowerCase(Locale.ROOT).replace("_", "-");
            return this.type.contains(name);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class RouteEx implements Serializable {

        private static final long serialVersionUID = -3996777198362840595L;

        @Key
        public List<Spot> spots;

        @Key
        public String path;

        @Key
        public Pointers pointers;

        @Key
        public SearchRoutes.Price priceDetails;

        /**
         * Returns the first spot in list order that matches, or null if none does; because
         * matching is by substring, list order decides which spot wins.
         */
        public Spot getSpot(SearchRoutes.SpotType type) {

            Iterator<Spot> iterator = spots.iterator();
            while (iterator.hasNext()) {

                Spot spot = iterator.next();
                if (spot.isType(type)) {

                    return spot;
                }
            }

            return null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class User implements Serializable {

        private static final long serialVersionUID = 1031867191512353700L;

        @Key
        public String hash;

        /**
         * The JSON "id" of a user lands in idUser.
         */
        @Key("id")
        @SerializedName("id")
        public int idUser;

        @Key
        public String shortName;

        @Key
        public String photoUrl;

        @Key
        public String phone;

        @Key
        public String prePhone;

        @Key
        public String email;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Vehicle implements Serializable {

        private static final long serialVersionUID = -7916345022086205278L;

        @Key
        public String mark;

        @Key
        public String model;

        @Key
        public String color;

        @Key
        public String photoUrl;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Route implements Serializable {

        private static final long serialVersionUID = -6252534575136326691L;

        /**
         * Distinct bits combined in the options field, e.g. options 5 means air condition (1) plus
         * pets allowed (4).
         */
        public static final int OPTION_AIR_CONDITION = 1;
        public static final int OPTION_NO_SMOKING = 2;
        public static final int OPTION_ONLY_WOMANS = 8;
        public static final int OPTION_ALLOW_PETS = 4;

        @Key("id")
        @SerializedName("id")
        public int idRoute;

        @Key
        public String hash;

        @Key
        public Type type;

        @Key
        public List<String> days;

        @Key
        public int rooms;

        @Key
        public String description;

        @Key
        public User driver;

        @Key
        public List<User> passengers;

        @Key
        public Status status;

        @Key
        public RouteEx route;

        @Key
        public SqlDateTimeSec dtActiveTo;

        @Key
        public Context context;

        @Key
        public Vehicle vehicle;

        /**
         * Bitmask of the OPTION_* values declared above.
         */
        @Key
        public int options;

        @Key
        public int free;

        /**
         * Looks up the START and END spots twice each for address text and point; driver, route
         * and both spots must be present, or the lookups throw a NullPointerException.
         */
        public ConversationsManager.ConversationContext getConversationContext() {

            ConversationsManager.ConversationContext conversation = new ConversationsManager.ConversationContext();

            conversation.idRoute = idRoute;
            conversation.idUserTo = driver.idUser;
            conversation.from = route.getSpot(SearchRoutes.SpotType.START).address.getAddress();
            conversation.to = route.getSpot(SearchRoutes.SpotType.END).address.getAddress();
            conversation.fromPt = route.getSpot(SearchRoutes.SpotType.START).address.point;
            conversation.toPt = route.getSpot(SearchRoutes.SpotType.END).address.point;

            return conversation;
        }
    }

    private static final long serialVersionUID = 2071934875656345045L;

    /**
     * Holds the route; everything else in the response comes from BaseApiResponse.
     */
    @Key
    public Route details;
}
