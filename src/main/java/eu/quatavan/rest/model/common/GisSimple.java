/*
 * Route geometry held as a polyline string plus optional distance and duration. getPath decodes
 * the string into LatLng points on every call.
 */
package eu.quatavan.rest.model.common;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.util.LatLngUtils;

import java.util.List;

/**
 * Denormalized GIS entity
 */
public class GisSimple {

    public String polyline;
    public Integer distance;
    public Integer duration;

    public List<LatLng> getPath() {
        return LatLngUtils.toPolyline(polyline);
    }

}
