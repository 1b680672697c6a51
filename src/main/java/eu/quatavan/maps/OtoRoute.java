/*
 * Models a trip from point A to point B with optional intermediate waypoints, asks a directions
 * service for the road route between them, and keeps the returned bounds, total distance and
 * duration, full polyline and per-leg data. Callers set the places and waypoints, then call
 * getDirections, which fills the route fields on the main thread and hands this same object to the
 * listener. getSpots later combines places, waypoints and legs into a list of timed spots.
 * Instances travel through Parcels and clone(), so writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package eu.quatavan.maps;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;
import eu.quatavan.rest.google.maps.MapsApi;
import eu.quatavan.rest.google.maps.directions.DirectionsResult;
import eu.quatavan.rest.google.maps.directions.DirectionsRoute;
import eu.quatavan.rest.gson.Polyline;
import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.route.Spots.Spot;
import eu.quatavan.rest.model.route.Spots.Spot.SpotType;
import eu.quatavan.rest.model.route.Spots.Spot.SpotTypeList;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;
import eu.quatavan.util.ParcelableUtils;
import eu.quatavan.util.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OtoRoute implements Parcelable, Cloneable {

	private static final String TAG = OtoRoute.class.getName();
	private static final boolean logEnabled = true;

	private LatLng mPlaceA;
	private LatLng mPlaceB;
	private String mPlaceNameA;
	private String mPlaceNameB;
	/**
	 * Totals of the whole route as returned by the directions result; both stay 0 until a
	 * successful result and return to 0 after clearRoute.
	 */
	private int mDistance;
	private int mDuration;
	private LatLng mBoundsNE;
	private LatLng mBoundsSW;
	private List<Waypoint> mWaypoints;
	private List<Leg> mLegs;
	private List<LatLng> mPolyline;
	private OnDirectionsResultListener mOnRouteResultListener;

	/**
	 * An intermediate point between A and B; its stopover flag is passed to the directions request
	 * through asPair.
	 */
	public static class Waypoint implements Parcelable {

		private LatLng mPoint;
		private String mAddress;
		private boolean mStopover;

		public Waypoint(LatLng point, String address, boolean stopover) {
			mPoint = point;
			mAddress = address;
			mStopover = stopover;
		}

		/**
		 * Reads point, address and stopover in the same order writeToParcel writes them; changing
		 * one side without the other corrupts every later field.
		 */
		protected Waypoint(android.os.Parcel source) {
			mPoint = (LatLng) ParcelableUtils.readParcelable(source, LatLng.class.getClassLoader());
			mAddress = ParcelableUtils.readString(source);
			mStopover = ParcelableUtils.readBoolean(source);
		}

		public LatLng getPoint() {
			return mPoint;
		}

		public boolean getStopover() {
			return mStopover;
		}

		public String getAddress() {
			return mAddress;
		}

		public Pair<LatLng, Boolean> asPair() {
			return new Pair<>(mPoint, mStopover);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ParcelableUtils.write(dest, mPoint, 0);
			ParcelableUtils.write(dest, mAddress);
			ParcelableUtils.write(dest, mStopover);
		}

		public static final Creator<Waypoint> CREATOR = new Creator<Waypoint>() {
			public Waypoint createFromParcel(Parcel source) {
				return new Waypoint(source);
			}

			public Waypoint[] newArray(int size) {
				return new Waypoint[size];
			}
		};
	}

	/**
	 * One segment between two consecutive stops, copied from a directions response leg; getSpots
	 * treats its duration as seconds.
	 */
	public static class Leg implements Parcelable {

		private List<LatLng> mPath;
		private int mDistance;
		private int mDuration;

		public Leg(List<LatLng> path, int distance, int duration) {
			mPath = path;
			mDistance = distance;
			mDuration = duration;
		}

		/**
		 * Reads path, distance and duration in the same order as writeToParcel.
		 */
		protected Leg(android.os.Parcel source) {
			mPath = ParcelableUtils.readParcelableList(source, LatLng.class.getClassLoader());
			mDistance = source.readInt();
			mDuration = source.readInt();
		}

		public int getDistance() {
			return mDistance;
		}

		public int getDuration() {
			return mDuration;
		}

		public List<LatLng> getPath() {
			return mPath;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ParcelableUtils.write(dest, mPath, 0);
			dest.writeInt(mDistance);
			dest.writeInt(mDuration);
		}

		public static final Creator<Leg> CREATOR = new Creator<Leg>() {
			public Leg createFromParcel(Parcel source) {
				return new Leg(source);
			}

			public Leg[] newArray(int size) {
				return new Leg[size];
			}
		};
	}

	/**
	 * Called after every finished request, failed or not, so the route it receives may hold new
	 * data, cleared data or unchanged old data.
	 */
	public interface OnDirectionsResultListener {
		void onDirectionsResult(OtoRoute route);
	}

	public OtoRoute() {
		mWaypoints = new ArrayList<>();
		mPolyline = new ArrayList<>();
		mLegs = new ArrayList<>();
	}

	/**
	 * LatLng values are rebuilt, but the lists are new ArrayLists holding the same Waypoint, Leg
	 * and LatLng elements, so the copy shares those objects with the original.
	 */
	protected OtoRoute(OtoRoute other) {
		mPlaceNameA = other.mPlaceNameA;
		mPlaceNameB = other.mPlaceNameB;
		mPlaceA = other.mPlaceA != null ? new LatLng(other.mPlaceA.latitude, other.mPlaceA.longitude) : null;
		mPlaceB = other.mPlaceB != null ? new LatLng(other.mPlaceB.latitude, other.mPlaceB.longitude) : null;
		mDistance = other.mDistance;
		mDuration = other.mDuration;
		mBoundsNE = other.mBoundsNE != null ? new LatLng(other.mBoundsNE.latitude, other.mBoundsNE.longitude) : null;
		mBoundsSW = other.mBoundsSW != null ? new LatLng(other.mBoundsSW.latitude, other.mBoundsSW.longitude) : null;
		mWaypoints = new ArrayList<>(other.mWaypoints);
		mLegs = new ArrayList<>(other.mLegs);
		mPolyline = new ArrayList<>(other.mPolyline);
	}

	/**
	 * Compares by reference: an equal but distinct LatLng counts as a change, while the same
	 * instance with a new address keeps the old name. Setting a place does not clear the stored
	 * route; call getDirections again to refresh it.
	 */
	public void setPlaceA(LatLng point, String address) {
		if (logEnabled) Log.d(TAG, String.format("setPlaceA: changed=%b, name=%s, point=%s", mPlaceA != point, address, point));
		if (mPlaceA != point) {
			mPlaceA = point;
			mPlaceNameA = address;
		}
	}

	public void setPlaceB(LatLng point, String address) {
		if (logEnabled) Log.d(TAG, String.format("setPlaceB: changed=%b, name=%s, point=%s", mPlaceB != point, address, point));
		if (mPlaceB != point) {
			mPlaceB = point;
			mPlaceNameB = address;
		}
	}

	/**
	 * A null point is dropped without notice, so the waypoint count may be lower than the number
	 * of calls.
	 */
	public void addWaypoint(LatLng point, String address, boolean isStopover) {
		if (point != null) {
			mWaypoints.add(new Waypoint(point, address, isStopover));
		}
	}

	public void addWaypoint(LatLng point, String address) {
		addWaypoint(point, address, true);
	}

	/**
	 * Returns the live list, so changes made through it affect the next request and getSpots.
	 */
	public List<Waypoint> getWaypoints() {
		return mWaypoints;
	}

	public void clearWaypoints() {
		mWaypoints.clear();
	}

	public void clearPlaceA() {
		if (logEnabled) Log.d(TAG, "clearPlaceA");
		mPlaceA = null;
		mPlaceNameA = null;
	}

	public void clearPlaceB() {
		if (logEnabled) Log.d(TAG, "clearPlaceB");
		mPlaceB = null;
		mPlaceNameB = null;
	}

	/**
	 * Replaces the lists instead of clearing them, so lists handed out earlier by getPolyline or
	 * getLegs keep their contents. Places and waypoints are left untouched.
	 */
	public void clearRoute() {
		if (logEnabled) Log.d(TAG, "clearRoute");
		mPolyline = new ArrayList<>();
		mLegs = new ArrayList<>();
		mDistance = 0;
		mDuration = 0;
		mBoundsNE = null;
		mBoundsSW = null;
	}

	public void clearAll() {
		clearRoute();
		clearWaypoints();
		clearPlaceA();
		clearPlaceB();
	}

	public LatLng getPlaceA() {
		return mPlaceA;
	}

	public LatLng getPlaceB() {
		return mPlaceB;
	}

	public String getPlaceNameA() {
		if (logEnabled) Log.d(TAG, "getPlaceNameA: mPlaceNameA="+mPlaceNameA);
		return mPlaceNameA;
	}

	public String getPlaceNameB() {
		if (logEnabled) Log.d(TAG, "getPlaceNameB: mPlaceNameB="+mPlaceNameB);
		return mPlaceNameB;
	}

	/**
	 * A route counts as set only with both ends present and a non-empty polyline; distance and
	 * legs are not checked.
	 */
	public boolean isRouteSet() {
		return mPlaceA != null && mPlaceB != null && mPolyline != null && mPolyline.size() > 0;
	}

	public int getDistance() {
		return mDistance;
	}

	public int getDuration() {
		return mDuration;
	}

	public LatLng getBoundsNE() {
		return mBoundsNE;
	}

	public LatLng getBoundsSW() {
		return mBoundsSW;
	}

	public List<Leg> getLegs() {
		return mLegs;
	}

	/**
	 * Prices come from the total distance only, so without a route they are computed for distance
	 * 0.
	 */
	public float getMaxPrice(int category) {
		return Route.getMaxPrice(mDistance, category);
	}

	public float getAvgPrice(int category) {
		return Route.getSuggestPrice(mDistance, category);
	}

	public int getRadius() {
		return Route.getRadius(mDistance);
	}

	public String getPolylineAsString() {
		return Polyline.simplify(mPolyline).toString();
	}

	public List<LatLng> getPolyline() {
		return mPolyline;
	}

	/**
	 * Bounds are only set by a successful directions result; before that both corners are null.
	 */
	public LatLngBounds getBounds() {
		return new LatLngBounds.Builder().include(getBoundsNE()).include(getBoundsSW()).build();
	}

	/**
	 * The listener is kept in a field, so a second call replaces it for any request still running.
	 * If either place is missing, no request is made and the listener is not called.
	 */
	public void getDirections(final OnDirectionsResultListener directionResultListener) {
		if (logEnabled) Log.d(TAG, "getDirections: mPlaceA="+mPlaceA+", mPlaceB="+mPlaceB);
		mOnRouteResultListener = directionResultListener;
		if (mPlaceA != null && mPlaceB != null) {
			// The request runs on an IO thread, while field updates and the listener run on the
			// Android main thread.
			MapsApi.getDirections(mPlaceA, mPlaceB, asListOfPairs(mWaypoints))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(new RestSubscriber<DirectionsResult>() {
						@Override
						public void failure(RestError restError, RetrofitError error) {
							// On a transport or REST failure the previous route data stays as it
							// was.
							if (mOnRouteResultListener != null) {
								mOnRouteResultListener.onDirectionsResult(OtoRoute.this);
							}
						}

						@Override
						public void onNext(DirectionsResult directionsResult) {
							switch (directionsResult.status) {
								case OK:
									// Only the first returned route is used; an OK status is
									// assumed to carry at least one route.
									DirectionsRoute dRoute = directionsResult.routes.get(0);
									mBoundsNE = dRoute.bounds.northeast;
									mBoundsSW = dRoute.bounds.southwest;
									mDistance = dRoute.getTotalDistance();
									mDuration = dRoute.getTotalDuration();
									mPolyline = dRoute.getTotalPath();
									// Builds a fresh leg list with one Leg per response leg, in
									// response order.
									mLegs = new ArrayList<>();
									for (eu.quatavan.rest.google.maps.directions.Leg l : dRoute.legs) {
										mLegs.add(new Leg(l.getPath(), l.distance.value, l.duration.value));
									}
									break;
								// These error statuses clear the route without telling the user;
								// only ZERO_RESULTS also shows a message.
								case INVALID_REQUEST:
								case OVER_QUERY_LIMIT:
								case REQUEST_DENIED:
								case UNKNOWN_ERROR:
									clearRoute();
									break;
								case ZERO_RESULTS:
									clearRoute();
									IocApplication.showToast(R.string.directions_cannot_get_directions_between_those_points, Toast.LENGTH_LONG);
									break;
							}
							if (mOnRouteResultListener != null) {
								mOnRouteResultListener.onDirectionsResult(OtoRoute.this);
							}
						}
					});
		}
	}

	/**
	 * Works in place and returns this. Bounds, totals and each Leg's own path are not changed;
	 * only the order of legs, polyline points and waypoints is reversed.
	 */
	public OtoRoute reverse() {
		String tmpName = mPlaceNameA;
		mPlaceNameA = mPlaceNameB;
		mPlaceNameB = tmpName;
		LatLng tmpPlace = mPlaceA;
		mPlaceA = mPlaceB;
		mPlaceB = tmpPlace;
		Collections.reverse(mLegs);
		Collections.reverse(mPolyline);
		Collections.reverse(mWaypoints);
		return this;
	}

	/**
	 * Builds the start spot, one spot per waypoint, then the end spot. Times are accumulated from
	 * startTime in milliseconds; a null startTime gives 0, and then no spot gets a time, distance
	 * or position.
	 */
	public Spots getSpots(Date startTime) {
		Spots spots = new Spots();
		long time = startTime != null ? startTime.getTime() : 0;

		if (mPlaceA != null && mPlaceNameA != null) {
			Spot spot = new Spot();
			spot.type = new SpotTypeList(new SpotType[] {SpotType.SEGMENT_INSIDE, SpotType.START, SpotType.ROUTE_START, SpotType.FROM}).toString();
			spot.address = new Address();
			spot.address.full = mPlaceNameA;
			spot.address.point = mPlaceA;
			spot.address.city = "";
			spot.address.street = "";
			spot.address.country = "";
			spot.address.display = "";
			// The start spot is timed only when legs exist, at distance 0 and position 0.
			if (time > 0 && mLegs.size() > 0) {
				spot.time = new TimestampDate(time);
				spot.distance = 0;
				spot.position = 0;
			}
			spots.add(spot);
		}

		// Leg i ends at waypoint i, and the leg after the last waypoint ends at B.
		int index = 0; // index of leg
		int current_distance = 0; // distance at current state of loop
		for (Waypoint w : mWaypoints) {
			Spot spot = new Spot();
			spot.type = new SpotTypeList(new SpotType[] {SpotType.SEGMENT_INSIDE, SpotType.WAYPOINT}).toString();
			spot.address = new Address();
			spot.address.full = w.mAddress;
			spot.address.point = w.mPoint;
			spot.address.city = "";
			spot.address.street = "";
			spot.address.country = "";
			spot.address.display = "";
			// Waypoints are timed only when there are more legs than waypoints. For legs of (600
			// s, 5000), (300 s, 2000) and (900 s, 8000) with total 15000, the two waypoints get
			// start+600000 ms at 5000 (position 0.333) and start+900000 ms at 7000 (position
			// 0.467).
			if (time > 0 && mLegs.size() > mWaypoints.size()) {
				int duration = mLegs.get(index).getDuration(); // duration of current leg
				// Multiplying by 1000L does the conversion to milliseconds in long arithmetic,
				// which avoids int overflow on long legs.
				time = time + (duration * 1000L);
				current_distance = current_distance + mLegs.get(index).getDistance();
				spot.time = new TimestampDate(time);
				spot.distance = current_distance;
				spot.position = (float) current_distance / (float) getDistance();
				index++;
			}
			spots.add(spot);
		}

		if (mPlaceB != null && mPlaceNameB != null) {
			Spot spot = new Spot();
			spot.type = new SpotTypeList(new SpotType[] {SpotType.SEGMENT_INSIDE, SpotType.END, SpotType.ROUTE_END, SpotType.TO}).toString();
			spot.address = new Address();
			spot.address.full = mPlaceNameB;
			spot.address.point = mPlaceB;
			spot.address.city = "";
			spot.address.street = "";
			spot.address.country = "";
			spot.address.display = "";
			// Uses the leg after the last timed waypoint; in the example above the end gets
			// start+1800000 ms at 15000, position 1.0. With no waypoints this is the single leg at
			// index 0.
			if (time > 0 && mLegs.size() > index) {
				int duration = mLegs.get(index).getDuration(); // duration of current leg
				time = time + (duration * 1000L);
				current_distance = current_distance + mLegs.get(index).getDistance();
				spot.time = new TimestampDate(time);
				spot.distance = current_distance;
				spot.position = (float) current_distance / (float) getDistance();
			}
			spots.add(spot);
		}

		return spots;
	}

	/**
	 * Reduces each waypoint to its point and stopover flag, the form MapsApi.getDirections takes.
	 */
	private List<Pair<LatLng, Boolean>> asListOfPairs(List<Waypoint> waypoints) {
		List<Pair<LatLng, Boolean>> result = new ArrayList<>();
		for (Waypoint w : waypoints) {
			result.add(w.asPair());
		}
		return result;
	}

	/*
	 * 	Parcelable
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor below exactly.
		ParcelableUtils.write(dest, mPlaceA, 0);
		ParcelableUtils.write(dest, mPlaceB, 0);
		ParcelableUtils.write(dest, mPlaceNameA);
		ParcelableUtils.write(dest, mPlaceNameB);
		ParcelableUtils.write(dest, mWaypoints, 0);
		ParcelableUtils.write(dest, mPolyline, 0);
		ParcelableUtils.write(dest, mLegs, 0);
		ParcelableUtils.write(dest, mBoundsNE, 0);
		ParcelableUtils.write(dest, mBoundsSW, 0);
		dest.writeInt(mDistance);
		dest.writeInt(mDuration);
	}

	/**
	 * Reads fields in the order writeToParcel writes them, from places through bounds to the two
	 * ints.
	 */
	protected OtoRoute(Parcel in) {
		mPlaceA = (LatLng) ParcelableUtils.readParcelable(in, LatLng.class.getClassLoader());
		mPlaceB = (LatLng) ParcelableUtils.readParcelable(in, LatLng.class.getClassLoader());
		mPlaceNameA = ParcelableUtils.readString(in);
		mPlaceNameB = ParcelableUtils.readString(in);
		mWaypoints = ParcelableUtils.readParcelableList(in, Waypoint.class.getClassLoader());
		mPolyline = ParcelableUtils.readParcelableList(in, LatLng.class.getClassLoader());
		mLegs = ParcelableUtils.readParcelableList(in, Leg.class.getClassLoader());
		mBoundsNE = (LatLng) ParcelableUtils.readParcelable(in, LatLng.class.getClassLoader());
		mBoundsSW = (LatLng) ParcelableUtils.readParcelable(in, LatLng.class.getClassLoader());
		mDistance = in.readInt();
		mDuration = in.readInt();
	}

	/**
	 * Uses the copy constructor rather than super.clone, so the clone shares list elements with
	 * the original.
	 */
	@Override
	public OtoRoute clone() {
		return new OtoRoute(this);
	}

	public static final Creator<OtoRoute> CREATOR = new Creator<OtoRoute>() {
		public OtoRoute createFromParcel(Parcel source) {
			return new OtoRoute(source);
		}

		public OtoRoute[] newArray(int size) {
			return new OtoRoute[size];
		}
	};
}
