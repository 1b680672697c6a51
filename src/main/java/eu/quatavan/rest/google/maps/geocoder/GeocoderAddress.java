package eu.quatavan.rest.google.maps.geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.adapter.PointAdapter;
import eu.quatavan.rest.google.maps.common.Bounds;

import java.util.List;

/**
 * One geocoder match. Every field can be null when its key is absent, because Gson leaves
 * unmatched fields unset.
 */
public class GeocoderAddress {

    @SerializedName("address_components")
    public List<AddressComponent> addressComponents;

    @SerializedName("formatted_address")
    public String formattedAddress;

    @SerializedName("geometry")
    public Geometry geometry;

    @SerializedName("place_id")
    public String placeId;

    /**
     * Raw API type strings, not Type constants. Compare them against the SerializedName values in
     * Type, e.g. "locality", not the constant names.
     */
    @SerializedName("types")
    public List<String> types;

    /**
     * A single part of the address such as a street number or a locality. One component may carry
     * several types at once, e.g. "locality" and "political".
     */
    public static class AddressComponent {

        @SerializedName("long_name")
        public String longName;

        /**
         * The abbreviated form where the API has one, e.g. a country code. Otherwise it can equal
         * longName.
         */
        @SerializedName("short_name")
        public String shortName;

        @SerializedName("types")
        public List<String> types;
    }

    /**
     * Position data for the match. Every point inside goes through PointAdapter into a LatLng.
     */
    public static class Geometry {

        /**
         * Only some results carry bounds, so this may be null while viewport is set. Check before
         * use.
         */
        @SerializedName("bounds")
        public Bounds bounds;

        @JsonAdapter(PointAdapter.class)
        @SerializedName("location")
        public LatLng location;

        /**
         * Kept as a raw string, so a value the app has never seen still parses.
         */
        @SerializedName("location_type")
        public String locationType;

        @SerializedName("viewport")
        public Bounds viewport;
    }

    /**
     * Gson matches these constants by their SerializedName value, not by the constant name. A
     * constant can be renamed freely, but its annotation string must stay exactly as the API sends
     * it. A string with no matching annotation deserializes to null rather than failing the whole
     * reply. Adding a type means adding a constant with the API's exact lowercase string.
     */
    public enum Type {

        /**
         * indicates a precise street address.
         */
        @SerializedName("street_address")
        STREET_ADDRESS,

        /**
         * indicates a named route (such as "US 101").
         */
        @SerializedName("route")
        ROUTE,

        /**
         * indicates a major intersection, usually of two major roads.
         */
        @SerializedName("intersection")
        INTERSECTION,

        /**
         * indicates a political entity. Usually, this type indicates a polygon of some civil administration.
         */
        @SerializedName("political")
        POLITICAL,

        /**
         * indicates the national political entity, and is typically the highest order type returned by the Geocoder.
         */
        @SerializedName("country")
        COUNTRY,

        /**
         * indicates a first-order civil entity below the country level. Within the United States, these administrative
         * levels are states. Not all nations exhibit these administrative levels.
         */
        @SerializedName("administrative_area_level_1")
        ADMINISTRATIVE_AREA_LEVEL_1,

        /**
         * indicates a second-order civil entity below the country level. Within the United States, these administrative
         * levels are counties. Not all nations exhibit these administrative levels.
         */
        @SerializedName("administrative_area_level_2")
        ADMINISTRATIVE_AREA_LEVEL_2,

        /**
         * indicates a third-order civil entity below the country level. This type indicates a minor civil division. Not
         * all nations exhibit these administrative levels.
         */
        @SerializedName("administrative_area_level_3")
        ADMINISTRATIVE_AREA_LEVEL_3,

        /**
         * indicates a fourth-order civil entity below the country level. This type indicates a minor civil division.
         * Not all nations exhibit these administrative levels.
         */
        @SerializedName("administrative_area_level_4")
        ADMINISTRATIVE_AREA_LEVEL_4,

        /**
         * indicates a fifth-order civil entity below the country level. This type indicates a minor civil division.
         * Not all nations exhibit these administrative levels.
         */
        @SerializedName("administrative_area_level_5")
        ADMINISTRATIVE_AREA_LEVEL_5,

        /**
         * indicates a commonly-used alternative name for the entity.
         */
        @SerializedName("colloquial_area")
        COLLOQUIAL_AREA,

        /**
         * indicates an incorporated city or town political entity.
         */
        @SerializedName("locality")
        LOCALITY,

        /**
         * indicates a specific type of Japanese locality, to facilitate distinction between multiple
         * locality components within a Japanese address.
         */
        @SerializedName("ward")
        WARD,

        /**
         * indicates a first-order civil entity below a locality. For some locations may receive one of the additional
         * types: sublocality, sublocality_level_1 to sublocality_level_5. Each sublocality level is a civil entity.
         * Larger numbers indicate a smaller geographic area.
         */
        @SerializedName("sublocality")
        SUBLOCALITY,

        /**
         * see SUBLOCALITY
         */
        @SerializedName("sublocality_level_1")
        SUBLOCALITY_LEVEL_1,

        /**
         * see SUBLOCALITY
         */
        @SerializedName("sublocality_level_2")
        SUBLOCALITY_LEVEL_2,

        /**
         * see SUBLOCALITY
         */
        @SerializedName("sublocality_level_3")
        SUBLOCALITY_LEVEL_3,

        /**
         * see SUBLOCALITY
         */
        @SerializedName("sublocality_level_4")
        SUBLOCALITY_LEVEL_4,

        /**
         * see SUBLOCALITY
         */
        @SerializedName("sublocality_level_5")
        SUBLOCALITY_LEVEL_5,

        /**
         * indicates a named neighborhood.
         */
        @SerializedName("neighborhood")
        NEIGHBORHOOD,

        /**
         * indicates a named location, usually a building or collection of buildings with a common name.
         */
        @SerializedName("premise")
        PREMISE,

        /**
         * indicates a first-order entity below a named location, usually a singular building within a collection of
         * buildings with a common name.
         */
        @SerializedName("subpremise")
        SUBPREMISE,

        /**
         * indicates a postal code as used to address postal mail within the country
         */
        @SerializedName("postal_code")
        POSTAL_CODE,

        /**
         * indicates a prominent natural feature.
         */
        @SerializedName("natural_feature")
        NATURAL_FEATURE,

        /**
         * indicates an airport.
         */
        @SerializedName("airport")
        AIRPORT,

        /**
         * indicates a named park.
         */
        @SerializedName("park")
        PARK,

        /**
         * indicates a named point of interest. Typically, these "POI"s are prominent local entities that don't easily
         * fit in another category such as "Empire State Building" or "Statue of Liberty".
         */
        @SerializedName("point_of_interest")
        POINT_OF_INTEREST,

        /**
         * indicates the floor of a building address.
         */
        @SerializedName("floor")
        FLOOR,

        /**
         * typically indicates a place that has not yet been categorized.
         */
        @SerializedName("establishment")
        ESTABLISHMENT,

        /**
         * indicates a parking lot or parking structure.
         */
        @SerializedName("parking")
        PARKING,

        /**
         * indicates a specific postbox.
         */
        @SerializedName("post_box")
        POST_BOX,

        /**
         * indicates a grouping of geographic areas, such as locality and sublocality,
         * used for mailing addresses in some countries.
         */
        @SerializedName("postal_town")
        POSTAL_TOWN,

        /**
         * indicates the room of a building address.
         */
        @SerializedName("room")
        ROOM,

        /**
         * indicates the precise street number.
         */
        @SerializedName("street_number")
        STREET_NUMBER,

        /**
         * indicates the location of a bus stop.
         */
        @SerializedName("bus_station")
        BUS_STATION,

        /**
         * indicates the location of a train stop.
         */
        @SerializedName("train_station")
        TRAIN_STATION,

        /**
         * indicates the location of a public transit stop.
         */
        @SerializedName("transit_station")
        TRANSIT_STATION
    }
}
