/*
 * Wraps Google Maps web service calls for directions, geocoding, place autocomplete, place search
 * and place details in one Retrofit interface built against the directions base URL. Every request
 * carries the same API key, a sensor value of "false" and the "pl" language code, all fixed when
 * the class loads. Coordinates travel as "lat,lng" text, and waypoints are joined with "|", with
 * non-stopovers marked "via:". DirectionsBuilder gathers origin, destination and waypoints,
 * directly or from a Spots route, and feeds them to the string overload of getDirections.
 */
package eu.quatavan.rest.google.maps;

import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.rest.google.maps.directions.DirectionsResult;
import eu.quatavan.rest.google.maps.geocoder.GeocoderResult;
import eu.quatavan.rest.google.maps.places.AutoCompletePlacesList;
import eu.quatavan.rest.google.maps.places.PlaceDetails;
import eu.quatavan.rest.google.maps.places.PlacesList;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.Normalizer;
import eu.quatavan.util.Validate;

import java.util.ArrayList;
import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public class MapsApi {

    /**
     * Resource-backed static finals, so Base.getString runs once at class initialization and later
     * calls reuse these values.
     */
    private static final String API_KEY = Base.getString(R.string.google_maps_api_key);
    private static final String DIRECTIONS_URL = Base.getString(R.string.google_maps_api_url);
    private static final String PLACES_COMPONENTS = Base.getString(R.string.places_components);
    private static final String PLACES_TYPES = Base.getString(R.string.places_types);
    /**
     * Constant query values sent with every request.
     */
    private static final String SENSOR = "false";
    private static final String LANGUAGE = "pl";
    /**
     * One shared Retrofit proxy for all methods; it is package-private and not final, so code in
     * this package can reassign it.
     */
    static DirectionsApiInterface api =
            ServiceFactory.create(DirectionsApiInterface.class, DIRECTIONS_URL);

    /**
     * Builds origin and destination by concatenating doubles, so the text keeps Java's double
     * form, e.g. (52.5, 13.4) becomes "52.5,13.4".
     */
    public static Observable<DirectionsResult> getDirections(LatLng from, LatLng to,
                                                             List<Pair<LatLng, Boolean>> waypoints) {
        String origin = from.latitude + "," + from.longitude;
        String destination = to.latitude + "," + to.longitude;

        String w = null;
        List<String> waypointss = new ArrayList<>();
        if (null != waypoints && waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                Pair<LatLng, Boolean> waypoint = waypoints.get(i);
                // waypoints that are not stopovers get the "via:" prefix
                waypointss.add((waypoint.second ? "" : "via:") + waypoint.first.latitude + "," + waypoint.first.longitude);
            }
        }
        // Joins in list order: waypoints (A,true) and (B,false) become "A|via:B". With null or
        // empty input, w stays null and Retrofit leaves the waypoints parameter out.
        if (waypointss.size() > 0) {
            w = Base.implode("|", waypointss.toArray(new String[]{}));
        }
        return api.directions(API_KEY, SENSOR, LANGUAGE, origin, destination,
                w);
    }

    /**
     * Same waypoint rules as the LatLng overload, but every endpoint is sent as given, so
     * addresses and preformatted "lat,lng" text both work; no accent removal is applied here.
     */
    public static Observable<DirectionsResult> getDirections(String from, String to,
                                                             List<Pair<String, Boolean>> waypoints) {
        String w = null;
        List<String> waypointss = new ArrayList<>();
        if (null != waypoints && waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                Pair<String, Boolean> waypoint = waypoints.get(i);
                waypointss.add((waypoint.second ? "" : "via:") + waypoint.first);
            }
        }
        if (waypointss.size() > 0) {
            w = Base.implode("|", waypointss.toArray(new String[]{}));
        }
        return api.directions(API_KEY, SENSOR, LANGUAGE, from, to,
                w);
    }

    /**
     * Sends the coordinate through the address parameter as "lat,lng" text.
     */
    public static Observable<GeocoderResult> geocode(LatLng latlng) {
        return api.geocode(API_KEY, SENSOR, LANGUAGE,
                latlng.latitude + "," + latlng.longitude);
    }

    /**
     * Text goes through Normalizer.removeAccents first, as autocomplete input does too.
     */
    public static Observable<GeocoderResult> geocode(String address) {
        return api.geocode(API_KEY, SENSOR, LANGUAGE, Normalizer.removeAccents(address));
    }

    /**
     * Results are filtered by the components and types values read from resources.
     */
    public static Observable<AutoCompletePlacesList> autocomplete(String address) {
        return api.placeAutocomplete(API_KEY, SENSOR, LANGUAGE, PLACES_COMPONENTS, PLACES_TYPES,
                Normalizer.removeAccents(address));
    }

    /**
     * Blocking variant of autocomplete: Retrofit performs the request on the calling thread and
     * returns the parsed list, so it should be called off Android's main thread.
     */
    public static AutoCompletePlacesList autocompleteSync(String address) {
        return api.placeAutocompleteSync(API_KEY, SENSOR, LANGUAGE, PLACES_COMPONENTS, PLACES_TYPES,
                Normalizer.removeAccents(address));
    }


    /**
     * Instance method, unlike the static calls above, so it needs a MapsApi object; radius is sent
     * as an integer and keyword travels under the types query name (see placeSearch).
     */
    public Observable<PlacesList> search(LatLng location, int radius, String keyword) {
        return api.placeSearch(API_KEY, SENSOR, LANGUAGE, PLACES_COMPONENTS, keyword,
                location.latitude + "," + location.longitude, radius);
    }


    public Observable<PlaceDetails> placeDetails(String reference) {
        return api.placeDetails(API_KEY, SENSOR, LANGUAGE, reference);
    }

    /**
     * Fluent, mutable builder: every setter returns this, and LatLng inputs are stored already
     * formatted as "lat,lng", so both input kinds reach the String overload of getDirections.
     */
    public static class DirectionsBuilder {

        private String mFrom;
        private String mTo;

        /**
         * Waypoint text with its stopover flag, in insertion order, which becomes route order.
         */
        private List<Pair<String, Boolean>> mWaypoints = new ArrayList<>();

        public DirectionsBuilder setFrom(String from) {
            mFrom = from;
            return this;
        }

        public DirectionsBuilder setFrom(LatLng from) {
            mFrom = from.latitude + "," + from.longitude;
            return this;
        }

        public DirectionsBuilder setTo(String to) {
            mTo = to;
            return this;
        }

        public DirectionsBuilder setTo(LatLng to) {
            mTo = to.latitude + "," + to.longitude;
            return this;
        }

        /**
         * Appends without removing duplicates; only fromSpots clears the list.
         */
        public DirectionsBuilder addWaypoint(String waypoint, boolean stopover) {
            mWaypoints.add(new Pair<>(waypoint, stopover));
            return this;
        }

        public DirectionsBuilder addWaypoint(LatLng waypoint, boolean stopover) {
            mWaypoints.add(new Pair<>(waypoint.latitude + "," + waypoint.longitude, stopover));
            return this;
        }

        /**
         * Same condition build checks: both ends non-null and non-empty.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(mFrom) && !TextUtils.isEmpty(mTo);
        }

        /**
         * Clears prior state, then walks spots in iteration order: ROUTE_START sets the origin,
         * ROUTE_END the destination, SEGMENT_START or SEGMENT_END become stopovers, and any other
         * type a via waypoint. Repeated start or end spots overwrite each other, so the last wins;
         * with no ROUTE_END, mTo stays null and isValid is false.
         */
        public DirectionsBuilder fromSpots(Spots spots) {
            mTo = mFrom = null;
            mWaypoints.clear();
            for (Spots.Spot spot : spots) {
                if (spot.isType(Spots.Spot.SpotType.ROUTE_START)) {
                    setFrom(spot.address.point);
                } else if (spot.isType(Spots.Spot.SpotType.ROUTE_END)) {
                    setTo(spot.address.point);
                } else {
                    boolean stopover = spot.isType(Spots.Spot.SpotType.SEGMENT_START) || spot.isType(Spots.Spot.SpotType.SEGMENT_END);
                    addWaypoint(spot.address.point, stopover);
                }
            }
            return this;
        }

        /**
         * Checks both ends with Validate.notNullOrEmpty before any request is formed; the builder
         * keeps its state, so build can run again for the same route.
         */
        public Observable<DirectionsResult> build() {
            Validate.notNullOrEmpty(mFrom, "mFrom");
            Validate.notNullOrEmpty(mTo, "mTo");


            return MapsApi.getDirections(mFrom, mTo, mWaypoints);
        }

        public static DirectionsBuilder create() {
            return new DirectionsBuilder();
        }

    }

    private interface DirectionsApiInterface {

        @GET("/directions/json")
        Observable<DirectionsResult> directions(@Query("key") String key,
                                                @Query("sensor") String sensor,
                                                @Query("language") String language,
                                                @Query("origin") String origin,
                                                @Query("destination") String destination,
                                                @Query("waypoints") String waypoints);

        @GET("/geocode/json")
        Observable<GeocoderResult> geocode(@Query("key") String key,
                                           @Query("sensor") String sensor,
                                           @Query("language") String language,
                                           @Query("address") String address);

        @GET("/place/autocomplete/json")
        Observable<AutoCompletePlacesList> placeAutocomplete(@Query("key") String key,
                                                             @Query("sensor") String sensor,
                                                             @Query("language") String language,
                                                             @Query("components") String components,
                                                             @Query("types") String types,
                                                             @Query("input") String input);

        /**
         * Same endpoint and parameters as placeAutocomplete; the plain return type makes Retrofit
         * run it synchronously.
         */
        @GET("/place/autocomplete/json")
        AutoCompletePlacesList placeAutocompleteSync(@Query("key") String key,
                                                             @Query("sensor") String sensor,
                                                             @Query("language") String language,
                                                             @Query("components") String components,
                                                             @Query("types") String types,
                                                             @Query("input") String input);

        @GET("/place/details/json")
        Observable<PlaceDetails> placeDetails(@Query("key") String key,
                                              @Query("sensor") String sensor,
                                              @Query("language") String language,
                                              @Query("reference") String reference);

        @GET("/place/search/json")
        Observable<PlacesList> placeSearch(@Query("key") String key,
                                           @Query("sensor") String sensor,
                                           @Query("language") String language,
                                           @Query("components") String components,
                                           @Query("types") String keyword,
                                           @Query("location") String location,
                                           @Query("radius") int radius);

    }
}
