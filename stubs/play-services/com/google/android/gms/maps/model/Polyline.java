/*
 * Stand-in for Google Play services' maps Polyline (the real library needs the Play services app,
 * which cannot run here): a line kept in its map's list until removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final String mId;
    private final List<Polyline> mPolylines;
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /**
     * Made by GoogleMap.addPolyline, which passes the map's polyline list; the line adds itself.
     */
    public Polyline(String id, PolylineOptions options, List<Polyline> polylines) {
        mId = id;
        mPolylines = polylines;
        mPoints = new ArrayList<>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
        polylines.add(this);
    }

    public void remove() {
        mPolylines.remove(this);
    }
}
