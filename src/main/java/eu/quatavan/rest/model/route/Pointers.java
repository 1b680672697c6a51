/*
 * Gson model holding integer positions of a route's waypoints, segment bounds and route bounds.
 * Hyphenated JSON keys map through SerializedName; absent int keys stay 0 and absent lists stay
 * null.
 */
package eu.quatavan.rest.model.route;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Pointers {
    public List<Integer> waypoint;

    @SerializedName("segment-start")
    public int segmentStart;

    @SerializedName("segment-end")
    public int segmentEnd;

    @SerializedName("segment-inside")
    public List<Integer> segmentInside;

    @SerializedName("segment-outside")
    public List<Integer> segmentOutside;

    @SerializedName("route-start")
    public int routeStart;

    @SerializedName("route-end")
    public int routeEnd;

    public int start;
    public int end;
    public int from;
    public int to;
}
