/*
 * A rectangular area given as two corner coordinates, northeast and southwest, each read into a
 * LatLng through PointAdapter.
 */
package eu.quatavan.rest.google.maps.common;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;

import eu.quatavan.rest.google.maps.adapter.PointAdapter;

public class Bounds {

    @JsonAdapter(PointAdapter.class)
    public LatLng northeast;

    @JsonAdapter(PointAdapter.class)
    public LatLng southwest;
}
