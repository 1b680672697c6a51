/*
 * The top-level directions response that Gson fills from the JSON keys named on each field:
 * geocoded waypoints, candidate routes and a RequestStatus.
 */
package eu.quatavan.rest.google.maps.directions;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.common.RequestStatus;

import java.util.List;

public class DirectionsResult {

    @SerializedName("geocoded_waypoints")
    public List<GeocodedWaypoints> geocodedWaypoints;

    @SerializedName("routes")
    public List<DirectionsRoute> routes;

    @SerializedName("status")
    public RequestStatus status;
}
