/*
 * One route of a directions response, with bounds, legs and an overview polyline decoded by
 * EncPolylineAdapter. Each of the three getters walks legs on its first call and caches the result
 * in a private field. Later calls return that cached value even if legs changes afterwards.
 */
package eu.quatavan.rest.google.maps.directions;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.google.maps.adapter.EncPolylineAdapter;
import eu.quatavan.rest.google.maps.common.Bounds;
import eu.quatavan.rest.gson.Polyline;

import java.util.List;

public class DirectionsRoute {

    @SerializedName("bounds")
    public Bounds bounds;

    @SerializedName("copyrights")
    public String copyrights;

    @SerializedName("legs")
    public List<Leg> legs;

    @JsonAdapter(EncPolylineAdapter.class)
    @SerializedName("overview_polyline")
    public Polyline overviewPolyline;

    @SerializedName("summary")
    public String summary;

    @SerializedName("waypoint_order")
    public List<Integer> waypointOrder;

    /**
     * A value of -1 marks a total that has not been computed yet. A real total of 0 is stored as
     * 0, so each sum runs only once.
     */
    private int mTotalDistance = -1;
    private int mTotalDuration = -1;
    private Polyline mPath;

    public int getTotalDistance() {

        if (mTotalDistance == -1) {

            mTotalDistance = 0;
            for (Leg leg : legs) {

                mTotalDistance += leg.distance.value;
            }
        }
        return mTotalDistance;
    }

    public int getTotalDuration() {

        if (mTotalDuration == -1) {

            mTotalDuration = 0;
            for (Leg leg : legs) {

                mTotalDuration += leg.duration.value;
            }
        }
        return mTotalDuration;
    }

    public Polyline getTotalPath() {

        if (mPath == null) {

            mPath = new Polyline();
            for (Leg leg : legs) {

                // Appends each leg's own cached path in leg order, so the route path is every step
                // polyline of every leg, one after another.
                mPath.addAll(leg.getPath());
            }
        }
        return mPath;
    }
}
