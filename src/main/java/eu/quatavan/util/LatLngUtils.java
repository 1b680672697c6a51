package eu.quatavan.util;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utilities around LatLng Objects
 */
public class LatLngUtils {
	private static final String TAG = LatLngUtils.class.getName();
	
	/**
	 * Earth radius in meter
	 */
	public final static int EARTH_RADIUS = 6371000;

	private LatLngUtils() {
	}

		
	/**
	 * Inclusive: a distance equal to maxMeter counts as within.
	 */
	public static boolean pointsWithin(final LatLng point1, final LatLng point2, final float maxMeter) {
		float distance = distance(point1, point2);
		return (distance <= maxMeter);
	}

	
	/**
	 * Distance between two points.<br>
	 * The earth is not ideal sphere, so the distance calculation is not ideal! But this method estimates a more
	 * exact result for short distances. But this calculation takes much more time then the pitagoras calculation, so this should
	 * only be used for short distances.
	 * @param point1
	 * @param point2
	 * @return the distance in meters
	 */
	public static float distance(final LatLng point1, final LatLng point2) {
		float[] results = new float[1];
		// distanceBetween writes the distance in meters to results[0]. Every call is logged.
		Location.distanceBetween(point1.latitude, point1.longitude, point2.latitude, point2.longitude, results);
		Log.d(TAG, "distance: p1=" + toLonLat(point1) + ", p2=" + toLonLat(point2) + ", distance=" + results[0] + "m");
		return results[0];
	}
	

	/**
	 * Distance via Pitagoras.<br>
	 * This formula is suitable for short distance to compare the distances, because it is very fast to calculate, but
	 * result is very exact only to short distances. The result is not suitable as real distance value!
	 * 
	 * @param point1
	 * @param point2
	 * @return The distance via Pitagoras in meters
	 */
	public static double distancePitagoras(final LatLng point1, final LatLng point2) {
		// convert to rad
		double lat1 = point1.latitude * (Math.PI / 180);
		double lng1 = point1.longitude * (Math.PI / 180);
		double lat2 = point2.latitude * (Math.PI / 180);
		double lng2 = point2.longitude * (Math.PI / 180);

		// pitagoras distance
		double x = (lng2 - lng1) * Math.cos((lat1 + lat2) / 2);
		double y = (lat2 - lat1);
		double distance = Math.sqrt((x * x) + (y * y)) * EARTH_RADIUS;

		return distance;
	}

	/**
	 * Trying to find the point which is nearest to the given point.<br>
	 * This using the golden ratio to find the nearest point of unimodal function. This is less exact as other search
	 * algorithm, but this is much faster. After that you may set a more precise search over that method to find the
	 * point with maximal precision. On short distances it should be enough to have the golden ratio approach.
	 */
	public static int getNearestPointIdx(List<LatLng> points, final LatLng destinationPoint) {
		// About 0.618. This assumes the distance along the list falls and then rises. A one-point
		// list skips the loop and returns 0.
		double golden = (Math.sqrt(5.0) - 1.d) / 2.d;

		int idxA = 0;
		int idxB = points.size() - 1;

		double idxC = idxA + (idxB - idxA) * golden;
		double idxD = idxB - (idxB - idxA) * golden;


		// Narrows [idxA, idxB] until the two are adjacent or equal.
		while (idxB - idxA > 1) {
			double f1 = distance(destinationPoint, points.get((int) Math.floor(idxD)));
			double f2 = distance(destinationPoint, points.get((int) Math.floor(idxC)));
			if (f1 < f2) {
				idxB = (int) idxC;
				idxC = idxD;
				idxD = idxB - (idxB - idxA) * golden;
			} else {
				idxA = (int) idxD;
				idxD = idxC;
				idxC = idxA + (idxB - idxA) * golden;
			}
		}
		// With idxB - idxA at most 1, pick whichever of idxA and idxB is closer.
		int resultIdx = (idxB > idxA && distance(destinationPoint, points.get(idxB)) < distance(destinationPoint, points.get(idxA))) ? idxB : idxA;

		return resultIdx;
	}

	
	
	/**
	 * Get distance by given path (polyline)
	 * 
	 * @param fromIdx
	 * @param toIdx
	 * @return distance in meters
	 */
	public static double calculatePathDistance(List<LatLng> points, int fromIdx, int toIdx) {
		// Bounds are checked before size, so an empty list always throws here.
		if (fromIdx < 0 || fromIdx >= points.size())
			throw new IllegalArgumentException("Out of bounds: fromIdx");

		if (toIdx < 0 || toIdx >= points.size())
			throw new IllegalArgumentException("Out of bounds: toIdx");

		if (points.size() < 2)
			return 0;

		// When fromIdx > toIdx the loop below does not run, so the result is 0 too.
		if (toIdx - fromIdx == 0)
			return 0;

		double distance = 0;
		int lastPointIdx = 0;

		for (lastPointIdx = fromIdx + 1; lastPointIdx <= toIdx; lastPointIdx++) {
			distance = distance + distance(points.get(lastPointIdx), points.get(lastPointIdx - 1));
		}

		// Truncated to whole meters despite the double return type.
		return (int) (distance);
	}

	
	
	/**
	 * Create geo point from a string like "11.12345 44.12345". This in other wise to the Point object! (the Point
	 * object uses the format "lon lat" but every other geo device uses lat lon format) This format follows the OpenGis
	 * spec for WKT (see section 7.2.8 from "OpenGIS® Implementation Specification for Geographic information – Simple
	 * feature access – Part 1: Common architecture)
	 * 
	 * @param StringPoint The point in format "lon lat"
	 * @return null if problems with coversion, or if wrong format in string.
	 */
	public static LatLng fromLonLat(String StringPoint) {
		// Needs "lon lat" with a single space and no leading space. Extra tokens are ignored. A
		// null string is not caught.
		try {
			String[] ll = StringPoint.split(" ");
			// invert order!
			return new LatLng(Double.parseDouble(ll[1]), Double.parseDouble(ll[0]));
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			Log.d(TAG, "fromLonLat: error constructing point from " + StringPoint + " with error " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * create a LatLng-Object out of a android org location object
	 * @param loc
	 * @return
	 */
	public static LatLng fromLocation(Location loc) {
		return new LatLng(loc.getLatitude(), loc.getLongitude());
	}
	
	/**
	 * Create a string in the format "lon lat". This in other wise to the Point object! (the Point object uses the format
	 * "lon lat" but every other geo device uses lat lon format) This format follows the OpenGis spec for WKT (see
	 * section 7.2.8 from "OpenGIS® Implementation Specification for Geographic information – Simple feature access –
	 * Part 1: Common architecture)
	 * 
	 * @param l
	 * @return
	 */
	public static String toLonLat(LatLng l) {
		// Locale.US guarantees a dot decimal that fromLonLat can parse back. Five decimals are
		// about 1.1 m of latitude.
		return String.format(Locale.US, "%.5f %.5f", l.longitude, l.latitude);
	}
	
	
	
	/**
	 * A simple helper that output latitude and longitude point as string in more readable way
	 */
	public static class Formatter {
		private LatLng mLatLng;

		public Formatter(LatLng latLng) {
			mLatLng = latLng;
		}

		@Override
		public String toString() {
			return LatLngUtils.toLonLat(mLatLng);
		}
		
	}

	/**
	 * create a List of Point out of a String of Points
	 * @param points the coordinates separated by ,
	 * @return
	 */
	public static List<LatLng> toPolyline(String points) {
		List<LatLng> res = new ArrayList<>();
		// Entries must not have spaces after the comma: " 12 45" yields an empty first token,
		// fails to parse, and is silently dropped like any malformed entry.
		String[] ll = points.split(",");
		for (String l : ll) {
			LatLng oneP = fromLonLat(l);
			if (oneP != null) res.add(oneP);
		}

		return res;
	}
	
	/**
	 * Checks if a LatLng point is valid
	 * @param p
	 * @return
	 */
	public static boolean isValid(LatLng p) {
		// Zero is treated as unset, so points on the equator or the prime meridian count as
		// invalid.
		if (p == null || p.latitude == 0.d || p.longitude == 0.d) {
			return false;
		} else {
			return true;
		}
	}
	
}
