package eu.quatavan.sdk.model;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.rest.gson.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * A route's path as points in order, from the first (start) to the last (destination).
 */
public class SdkPolyline {

    private final List<SdkLonLat> mPath;

    public SdkPolyline(List<SdkLonLat> path) {
        mPath = path;
    }

    public List<SdkLonLat> getPath() {
        return mPath;
    }

    public int numPoints() {
        return mPath.size();
    }

    public SdkLonLat getPoint(int index) {
        return mPath.get(index);
    }

    public SdkLonLat first() {
        return mPath.get(0);
    }

    public SdkLonLat last() {
        return mPath.get(mPath.size() - 1);
    }

    /**
     * Index of the path's point nearest to the given one; the first of equally near ones.
     */
    public int getNearestTo(SdkLonLat point) {
        int nearest = 0;
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < mPath.size(); i++) {
            double d = mPath.get(i).distance(point);
            if (d < distance) {
                distance = d;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * The longest distance between two neighbouring points, in metres; 0 for a single point.
     */
    public double getMaxPointDistance() {
        double max = 0;
        for (int i = 1; i < mPath.size(); i++) {
            max = Math.max(max, mPath.get(i - 1).distance(mPath.get(i)));
        }
        return max;
    }

    /**
     * The north-east corner of the box around the path.
     */
    public SdkLonLat getBoundsNE() {
        double lon = -180;
        double lat = -90;
        for (SdkLonLat p : mPath) {
            lon = Math.max(lon, p.getLon());
            lat = Math.max(lat, p.getLat());
        }
        return new SdkLonLat(lon, lat);
    }

    public SdkLonLat getBoundsSW() {
        double lon = 180;
        double lat = 90;
        for (SdkLonLat p : mPath) {
            lon = Math.min(lon, p.getLon());
            lat = Math.min(lat, p.getLat());
        }
        return new SdkLonLat(lon, lat);
    }

    /**
     * The path in Google's encoded polyline format.
     */
    public String encode() {
        List<LatLng> path = new ArrayList<>();
        for (SdkLonLat p : mPath) {
            path.add(new LatLng(p.getLat(), p.getLon()));
        }
        return Polyline.encode(path);
    }
}
