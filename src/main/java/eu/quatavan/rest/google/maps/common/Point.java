/*
 * A plain latitude and longitude pair that toLatLng turns into a LatLng.
 */
package eu.quatavan.rest.google.maps.common;

import com.google.android.gms.maps.model.LatLng;

public class Point {

    public Double lat;
    public Double lng;

    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }
}
