/*
 * One leg of a route, read from JSON: distance, duration, start and end address and location,
 * steps and via waypoints. getPath joins the decoded polylines of the steps, in step order, into
 * one Polyline. It builds this on the first call and caches it, and DirectionsRoute.getTotalPath
 * then appends these per-leg paths.
 */
package eu.quatavan.rest.google.maps.directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.adapter.PointAdapter;
import eu.quatavan.rest.gson.Polyline;

import java.util.List;

public class Leg {

    @SerializedName("distance")
    public IntProperty distance;

    @SerializedName("duration")
    public IntProperty duration;

    @SerializedName("end_address")
    public String endAddress;

    @JsonAdapter(PointAdapter.class)
    @SerializedName("end_location")
    public LatLng endLocation;

    @SerializedName("start_address")
    public String startAddress;

    @JsonAdapter(PointAdapter.class)
    @SerializedName("start_location")
    public LatLng startLocation;

    @SerializedName("steps")
    public List<Step> steps;

    @SerializedName("via_waypoint")
    public List<ViaWaypoint> viaWaypoint;

    private Polyline mPath;

    public Polyline getPath() {

        // A null cache means the path has not been built yet. An empty steps list gives an empty
        // path, which is cached as well.
        if (mPath == null) {

            mPath = new Polyline();
            for (Step step : steps) {

                mPath.addAll(step.polyline);
            }
        }
        return mPath;
    }
}
