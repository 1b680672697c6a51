/*
 * One instruction within a leg: its distance and duration as IntProperty, start and end locations
 * parsed by PointAdapter, HTML instruction text, maneuver and travel mode. Its polyline is decoded
 * by EncPolylineAdapter, and Leg.getPath concatenates these polylines in step order.
 */
package eu.quatavan.rest.google.maps.directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.adapter.EncPolylineAdapter;
import eu.quatavan.rest.google.maps.adapter.PointAdapter;
import eu.quatavan.rest.gson.Polyline;

public class Step {

    @SerializedName("distance")
    public IntProperty distance;

    @SerializedName("duration")
    public IntProperty duration;

    @JsonAdapter(PointAdapter.class)
    @SerializedName("end_location")
    public LatLng endLocation;

    @SerializedName("html_instructions")
    public String htmlInstructions;

    @SerializedName("maneuver")
    public String maneuver;

    @JsonAdapter(EncPolylineAdapter.class)
    @SerializedName("polyline")
    public Polyline polyline;

    @JsonAdapter(PointAdapter.class)
    @SerializedName("start_location")
    public LatLng startLocation;

    @SerializedName("travel_mode")
    public String travelMode;
}
