/*
 * List of LatLng points with three representations. toString produces comma-separated "longitude
 * latitude" text that PolylineAdapter reads back; encode and decode use Google's encoded polyline
 * format at 1e-5 degree precision; simplify produces a reduced copy with the Ramer–Douglas–Peucker
 * algorithm. getSimplified computes that copy once and caches it on the instance.
 */
package eu.quatavan.rest.gson;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.base.Base;
import eu.quatavan.maps.simplify.PointExtractor;
import eu.quatavan.maps.simplify.Simplify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Polyline extends ArrayList<LatLng> {

    private static final String TAG = Polyline.class.getSimpleName();

    /**
     * getTolerance computes the tolerance as size × A + B, clamped at zero.
     */
    private static final double SIMPLIFY_TOLERANCE_A_FACTOR = 0.1;
    private static final double SIMPLIFY_TOLERANCE_B_FACTOR = -40;

    /**
     * Cache for getSimplified, filled on the first call and returned on later calls.
     */
    private Polyline mSimlified;

    public Polyline() {
        super();
    }

    public Polyline(Collection<? extends LatLng> c) {
        super(c);
    }

    /**
     * @return Returns the polyline encoded with googles algorithm.
     */
    public String encode() {
        return encode(this);
    }

    /**
     * Performs the Ramer–Douglas–Peucker algorithm
     *
     * @return Returns the polyline simplified with Ramer–Douglas–Peucker algorithm
     */
    public Polyline getSimplified() {
        if (mSimlified == null)
            mSimlified = new Polyline(simplify(this));
        return mSimlified;
    }

    public String toString() {
        List<String> list = new ArrayList<>();
        // Each point becomes "longitude latitude", and Base.implode gets a comma as separator,
        // which matches the split in PolylineAdapter.
        for (LatLng latLng : this)
            list.add(latLng.longitude + " " + latLng.latitude);
        return Base.implode(",", list.toArray(new String[list.size()]));
    }

    public LatLng[] toArray() {
        return toArray(new LatLng[this.size()]);
    }

    public static Polyline simplify(List<LatLng> coordinates) {
        double tolerance = getTolerance(coordinates);
        LatLng[] points = coordinates.toArray(new LatLng[coordinates.size()]);

        long start = System.currentTimeMillis();

        PointExtractor<LatLng> extractor = new PointExtractor<LatLng>() {

            @Override
            public double getX(LatLng element) {
                // getX and getY give the x and y of the point's Earth-centred Cartesian position
                // in metres, so the simplifier compares points on a plane rather than in raw
                // degrees.
                double radius = 6371000; // mean Earth radius in metres
                return radius * Math.cos(Math.toRadians(element.latitude)) * Math.cos(Math.toRadians(element.longitude));
            }

            @Override
            public double getY(LatLng element) {
                double radius = 6371000; // mean Earth radius in metres
                return radius * Math.cos(Math.toRadians(element.latitude)) * Math.sin(Math.toRadians(element.longitude));
            }
        };

        Simplify<LatLng> simplify = new Simplify<>(new LatLng[0], extractor);

        // Arrays.asList gives a fixed-size view, which the returned Polyline copies into its own
        // list.
        List<LatLng> simplified = Arrays.asList(
                simplify.simplify(points, tolerance, true)
        );
        long elapsed = System.currentTimeMillis() - start;

        Log.d(TAG, "simplify: tolerance=" + tolerance
                + ", before=" + coordinates.size()
                + ", after=" + simplified.size()
                + ", time=" + elapsed);

        return new Polyline(simplified);
    }

    private static double getTolerance(List<LatLng> coordinates) {
        // The higher the tolerance value the more points are discarded
        return Math.max(coordinates.size() * SIMPLIFY_TOLERANCE_A_FACTOR
                + SIMPLIFY_TOLERANCE_B_FACTOR, 0);
    }

    public static Polyline decode(final String encodedPolyline) {
        Polyline polyline = new Polyline();
        int index = 0, len = encodedPolyline.length();
        int lat = 0, lng = 0;
        // Each point is two variable-length values, latitude then longitude, and each value is a
        // delta from the previous point.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // After subtracting 63, each character carries 5 data bits, and bit 0x20 means
                // another character follows. A truncated string makes charAt run past the end and
                // throw StringIndexOutOfBoundsException.
                b = encodedPolyline.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign and odd values are inverted, so 34 decodes to 17 and 1
            // decodes to −1.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encodedPolyline.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // The running sums are in units of 1e-5 degrees, so 17 becomes 0.00017.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            polyline.add(p);
        }
        return polyline;
    }

    public static String encode(final List<LatLng> path) {
        long lastLat = 0;
        long lastLng = 0;
        final StringBuffer result = new StringBuffer();
        for (final LatLng point : path) {
            // Rounding to 1e-5 degrees drops finer precision, so decode gives back at most five
            // decimals.
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            // The first point is a delta from 0,0, which is also where decode starts.
            long dLat = lat - lastLat;
            long dLng = lng - lastLng;
            encode(dLat, result);
            encode(dLng, result);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encode(long v, StringBuffer result) {
        // Zigzag step that puts the sign in the low bit: v = 1 becomes 2, and v = −1 becomes ~(−2)
        // = 1.
        v = v < 0 ? ~(v << 1) : v << 1;
        // Emits 5-bit groups, lowest first, each with 0x20 set while more groups follow, plus 63.
        // For example 17 becomes 34, which is written as "a" and then "@".
        while (v >= 0x20) {
            result.append(Character.toChars((int) ((0x20 | (v & 0x1f)) + 63)));
            v >>= 5;
        }
        result.append(Character.toChars((int) (v + 63)));
    }
}
