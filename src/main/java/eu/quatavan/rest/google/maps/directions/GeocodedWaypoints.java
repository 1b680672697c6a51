package eu.quatavan.rest.google.maps.directions;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.common.RequestStatus;

import java.util.List;

/**
 * How the API geocoded one origin, waypoint or destination of a directions request, in request
 * order.
 */
public class GeocodedWaypoints {

    @SerializedName("geocoder_status")
    public RequestStatus geocoderStatus;

    @SerializedName("place_id")
    public String placeId;

    /**
     * Raw API type strings, e.g. "locality", "political".
     */
    @SerializedName("types")
    public List<String> types;
}
