/*
 * A waypoint within a leg, read from JSON: its location parsed by PointAdapter, the integer
 * step_index and a float step_interpolation value.
 */
package eu.quatavan.rest.google.maps.directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.adapter.PointAdapter;

public class ViaWaypoint {

    @JsonAdapter(PointAdapter.class)
    @SerializedName("location")
    public LatLng location;

    @SerializedName("step_index")
    public int stepIndex;

    @SerializedName("step_interpolation")
    public float stepInterpolation;
}
