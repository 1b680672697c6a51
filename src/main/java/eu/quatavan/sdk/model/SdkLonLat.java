package eu.quatavan.sdk.model;

import android.location.Location;

import java.io.Serializable;
import java.util.Locale;

/**
 * A point given longitude first, as the SDK's API writes it ("lon lat").
 */
public class SdkLonLat implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double mLon;
    private final double mLat;

    public SdkLonLat(double lon, double lat) {
        mLon = lon;
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public double getLat() {
        return mLat;
    }

    /**
     * Distance to the other point in metres, on the earth's surface.
     */
    public double distance(SdkLonLat other) {
        float[] results = new float[1];
        Location.distanceBetween(mLat, mLon, other.mLat, other.mLon, results);
        return results[0];
    }

    /**
     * "lon lat" with a dot and five decimals (about a metre), e.g. "21.01222 52.22977".
     */
    public String toLonLatString() {
        return String.format(Locale.US, "%.5f %.5f", mLon, mLat);
    }
}
