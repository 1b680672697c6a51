/*
 * Stand-in for Google Play services' maps PolylineOptions (the real library needs the Play
 * services app, which cannot run here): what a polyline is made from.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<>();
    float mWidth = 10;
    int mColor = 0xff000000;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }
}
