package eu.quatavan.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.joanzapata.iconify.BitmapIconDrawable;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.squareup.picasso.Picasso;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.lib.picasso.RoundedStrokeTransformation;
import eu.quatavan.lib.picasso.Target;
import eu.quatavan.maps.view.OtoLocationView;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.LatLngUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

/**
 * Base Fragment class for manipulating Google Maps easily, with single route
 * set/get functionality.
 */
public class GoogleMapFragment extends SupportMapFragment implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, OtoRoute.OnDirectionsResultListener {

	private static final String TAG = GoogleMapFragment.class.getName();
	public static final String KEY_SHADOW = GoogleMapFragment.class.getName() + ".KEY_SHADOW";
	/**
	 * Initial camera applied in onMapReady.
	 */
	private static final LatLng MAP_CENTER = new LatLng(52.30344, 19.309616);
	private static final int MAP_ZOOM = 5;

	private static final String ID_MARKER_A = "marker_place_a";
	private static final String ID_MARKER_B = "marker_place_b";
	private static final String ID_POLYLINE = "polyline_a";

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private ProgressDialog mProgressDialog;
	private boolean mShowProgressDialog = true;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Marker> mMarkers = new HashMap<>();
	private final Map<String, Polyline> mPolylines = new HashMap<>();
	private final List<OnTouchListener> mTouchListeners = new ArrayList<>();
	private OnMarkerListener mOnSetMarkerListenerA = new OnMarkerListener() {

		@Override
		public void onSetMarker(Marker gMapsMarker, String name) {
			// Moves the camera to zoom 7 on the pin and stores it in the route. With no name and a
			// location view present, the name is looked up asynchronously. updateRoute runs right
			// away without waiting for that lookup.
			if (isInitialized() && isAdded()) {
				getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(gMapsMarker.getPosition(), 7));
				mOtoRoute.setPlaceA(gMapsMarker.getPosition(), name);
				if (mTextViewA != null && name == null) {
					// Get start/end names
					Geocoder geocoder = new Geocoder(getActivity(), false);
					geocoder.pointToLocation(gMapsMarker.getPosition(), (searchId, responseCode, latLng) -> {
						// Only a non-null lookup result updates the view, the route name and the
						// place listener. A failed lookup leaves the view empty.
						if (latLng != null) {
							mTextViewA.setLocation(gMapsMarker.getPosition(), latLng);
							mOtoRoute.setPlaceA(gMapsMarker.getPosition(), latLng);
							if (mPlaceListenerA != null) {
								mPlaceListenerA.onPlaceSet(gMapsMarker.getPosition(), latLng);
							}
						}
					});
				}
				updateRoute();
			}
		}
	};

	private OnMarkerListener mOnSetMarkerListenerB = new OnMarkerListener() {

		@Override
		public void onSetMarker(Marker marker, String name) {
			if (isInitialized() && isAdded()) {
				getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 7));
				mOtoRoute.setPlaceB(marker.getPosition(), name);
				if (mTextViewB != null && name == null) {
					// Get start/end names
					Geocoder geocoder = new Geocoder(getActivity(), false);
					geocoder.pointToLocation(marker.getPosition(), (searchId, responseCode, latLng) -> {
						if (latLng != null) {
							mTextViewB.setLocation(marker.getPosition(), latLng);
							mOtoRoute.setPlaceB(marker.getPosition(), latLng);
							if (mPlaceListenerB != null) {
								mPlaceListenerB.onPlaceSet(marker.getPosition(), latLng);
							}
						}
					});
				}
				updateRoute();
			}
		}
	};

	private OtoLocationView mTextViewA;
	private OtoLocationView mTextViewB;
	private OtoRoute mOtoRoute = new OtoRoute();
	private OnPlaceSetListener mPlaceListenerA;
	private OnPlaceSetListener mPlaceListenerB;
	private OnPolylineLoaded mPolylineLoaded;
	private OnMapInitializedListener mOnInitializedListener;
	private GoogleMap mMap;

	/**
	 * getMap() stays null until this callback runs, so isInitialized() is false before then and
	 * every drawing method silently does nothing.
	 */
	public GoogleMapFragment() {
		this.getMapAsync(googleMap -> {
			this.mMap = googleMap;
		});
	}

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View superView = super.onCreateView(inflater, container, savedInstanceState);
		// Wrap map view to intercept touch gestures.
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The returned view is this wrapper holding the map view, so getView() later returns the
		// wrapper.
		TouchableWrapper layout = new TouchableWrapper(getActivity());
		layout.setLayoutParams(lparams);
		layout.addView(superView);
		// Added after the map so the FrameLayout draws the shadows above it.
		if (getArguments() != null && getArguments().getBoolean(KEY_SHADOW, false)) {
			layout.addView(new ShadowView(getActivity()), lparams);
		}
		// Set surface views transparent.
		setMapTransparent((ViewGroup) superView);
		getMapAsync(this);
		return layout;
	}

	/**
	 * Called after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
	 * This is where we start to initlize map.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initializeMap();
	}

	/**
	 * Sets transparent background for all surface views
	 * added in inflated layout. 
	 * @param viewGroup
	 */
	private void setMapTransparent(ViewGroup viewGroup) {
		final int numChildren = viewGroup.getChildCount();
		for (int i = 0; i < numChildren; ++i) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			} else if (child instanceof SurfaceView) {
				child.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Init map through google play services.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK for the resolution request triggers a new check. Other results for it are
		// ignored and other request codes go to super.
		switch (requestCode) {
		case CONNECTION_FAILURE_RESOLUTION_REQUEST:
			switch (resultCode) {
			case Activity.RESULT_OK:
				// Try the request again
				initializeMap();
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Checks whether Google Play services needed for maps are available.
	 */
	private void initializeMap() {
		// This only checks Play services and shows a dialog or toast. It never creates the map.
		// Exceptions are only logged.
		try {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			if (resultCode != ConnectionResult.SUCCESS) {
				// Google Play services is not available
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					Log.d(TAG, "Google Play Service not availble but recoverable");
					SupportErrorDialogFragment errorFragment = SupportErrorDialogFragment.newInstance(GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST));
					// The target fragment routes the dialog's result back to onActivityResult with
					// this request code.
					errorFragment.setTargetFragment(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
					errorFragment.show(getFragmentManager(), "error_dialog");
				} else {
					// If any other error occurred.
					Log.d(TAG, "Google Play Service not availble");
					Toast.makeText(getActivity(), R.string.google_play_services_not_available, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "GooglePlayServices error: " + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.android.gms.maps.OnMapReadyCallback#onMapReady(com.google.android.gms.maps.GoogleMap)
	 */
	@Override
	public void onMapReady(GoogleMap gMap) {
		// The camera is reset to MAP_CENTER at MAP_ZOOM each time the map becomes ready, before
		// the initialized listener runs.
		gMap.getUiSettings().setMyLocationButtonEnabled(false);
		gMap.getUiSettings().setMapToolbarEnabled(false);
		gMap.setOnMapLoadedCallback(this);
		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MAP_CENTER, MAP_ZOOM));
		if (mOnInitializedListener != null) {
			mOnInitializedListener.onMapInitialized(this);
		}
	}

	/**
	 * Returns true if map was already initialized.
	 * @return
	 */
	public boolean isInitialized() {
		return (getMap() != null);
	}

	/**
	 * Returns TextView
	 * @return
	 */
	public OtoLocationView getLocationViewA() {
		return mTextViewA;
	}

	/**
	 * Sets location view caption.
	 * @param textView
	 */
	public void setLocationViewA(OtoLocationView textView) {
		mTextViewA = textView;
	}

	/**
	 * Returns Location TextView
	 * @return
	 */
	public OtoLocationView getLocationViewB() {
		return mTextViewB;
	}

	/**
	 * Sets location view caption.
	 * @param textView
	 */
	public void setLocationViewB(OtoLocationView textView) {
		mTextViewB = textView;
	}

	/**
	 * Listen to pin A replacements
	 * @param listener
	 */
	public void setPlaceListenerA(OnPlaceSetListener listener) {
		mPlaceListenerA = listener;
	}

	/**
	 * Listen to pin B replacements
	 * @param listener
	 */
	public void setPlaceListenerB(OnPlaceSetListener listener) {
		mPlaceListenerB = listener;
	}

	public void setShowProgressDialog(boolean show) {
		mShowProgressDialog = show;
	}

	/**
	 * Removes old marker and sets new marker "A"
	 * if mLatLng is null, then old marker is removed and new isn't created
	 * @param latLng New marker location
	 */
	public void setPinA(LatLng latLng) {
		setPinA(latLng, null);
	}

	/**
	 * Removes old marker and sets new marker "A" at specified location.
	 * If LatLng is null, then old marker is removed and new is not created
	 * @param latLng New marker location
	 * @param caption New marker caption
	 */
	public void setPinA(LatLng latLng, String caption) {
		// The old route and caption are cleared first because a polyline between the old points no
		// longer matches. An existing marker is animated and the marker listener fires when the
		// animation ends. Otherwise a new marker is drawn and the listener fires immediately.
		if (isInitialized() && isAdded()) {
			clearPolylineAndCaptionA();
			final Marker marker = getMarker(ID_MARKER_A);
			if (marker != null && latLng == null) {
				removePinA();
			} else if (marker != null) {
				animateMarker(marker, latLng, () -> {
					mOnSetMarkerListenerA.onSetMarker(marker, caption);
				});
			} else {
				if (getMap() == null) {
					// Wait some time to let map initialize
					new Handler().postDelayed(() -> {
						setPinA(latLng, caption);
					}, 500);
				} else {
					if (latLng != null) {
						try {
							// The marker gets an empty title because the caption is shown in the
							// location view. Drawing errors are reported silently instead of
							// crashing.
							drawStartMarker(ID_MARKER_A, latLng, "");
							mOnSetMarkerListenerA.onSetMarker(getMarker(ID_MARKER_A), caption);
						} catch (Exception e) {
							ACRA.getErrorReporter().handleSilentException(e);
						}
					}
				}
			}
			// The caption is applied at once, possibly before the marker animation finishes. The
			// place listener is notified even when latLng or caption is null.
			if (caption != null) {
				if (mTextViewA != null) {
					mTextViewA.setLocation(latLng, caption);
				}
				mOtoRoute.setPlaceA(latLng, caption);
			}
			if (mPlaceListenerA != null) {
				mPlaceListenerA.onPlaceSet(latLng, caption);
			}
		}
	}

	/**
	 * Clear marker A and it's caption
	 */
	public void removePinA() {
		removeMarker(ID_MARKER_A);
		mOtoRoute.clearPlaceA();
		clearPolylineAndCaptionA();
	}

	/**
	 * removePolyline also clears the route data in mOtoRoute, so the next updateRoute fetches
	 * directions again.
	 */
	private void clearPolylineAndCaptionA() {
		if (mTextViewA != null) {
			mTextViewA.setLocation(null, null);
		}
		removePolyline();
	}

	/**
	 * Returns true if pin A is settled on map
	 * @return
	 */
	public boolean isPinA() {
		return getMarker(ID_MARKER_A) != null;
	}

	/**
	 * Returns pin A
	 * @return
	 */
	public Marker getPinA() {
		return getMarker(ID_MARKER_A);
	}

	/**
	 * Sets marker A at point found for the given address.
	 * @param address address to look up
	 */
	public void setPinA(String address) {
		if (isInitialized() && isAdded()) {
			Geocoder geocoder = new Geocoder(getActivity(), false);
			// When no marker exists and the lookup gives null, no marker is drawn. The address is
			// still set as caption and passed to the place listener.
			geocoder.locationToPoint(address, (searchId, responseCode, location) -> {
				setPinA(location, address);
			});
		}
	}

	/**
	 * Removes old marker and sets new marker "B"
	 * if mLatLng is null, then old marker is removed and new isn't created
	 * @param latLng New marker location
	 */
	public void setPinB(LatLng latLng) {
		setPinB(latLng, null);
	}

	/**
	 * Removes old marker and sets new marker "B" at specified location.
	 * If LatLng is null, then old marker is removed and new is not created
	 * @param latLng New marker location
	 * @param caption New marker caption
	 */
	public void setPinB(LatLng latLng, String caption) {
		if (isInitialized() && isAdded()) {
			clearPolylineAndCaptionB();
			final Marker marker = getMarker(ID_MARKER_B);
			if (marker != null && latLng == null) {
				removePinB();
			} else if (marker != null) {
				animateMarker(marker, latLng, () -> {
					mOnSetMarkerListenerB.onSetMarker(marker, caption);
				});
			} else {
				if (getMap() == null) {
					// Wait some time to let map initialize
					new Handler().postDelayed(() -> {
						setPinB(latLng, caption);
					}, 500);
				} else {
					if (latLng != null) {
						try {
							drawEndMarker(ID_MARKER_B, latLng, "");
							mOnSetMarkerListenerB.onSetMarker(getMarker(ID_MARKER_B), caption);
						} catch (Exception e) {
							ACRA.getErrorReporter().handleSilentException(e);
						}
					}
				}
			}
			if (caption != null) {
				if (mTextViewB != null) {
					mTextViewB.setLocation(latLng, caption);
				}
				mOtoRoute.setPlaceB(latLng, caption);
			}
			if (mPlaceListenerB != null) {
				mPlaceListenerB.onPlaceSet(latLng, caption);
			}
		}
	}

	/**
	 * Removes pin B
	 */
	public void removePinB() {
		removeMarker(ID_MARKER_B);
		clearPolylineAndCaptionB();
		mOtoRoute.clearPlaceB();
	}

	private void clearPolylineAndCaptionB() {
		if (mTextViewB != null) {
			mTextViewB.setLocation(null, null);
		}
		removePolyline();
	}

	/**
	 * Returns true if pin B is settled on map
	 * @return
	 */
	public boolean isPinB() {
		return getMarker(ID_MARKER_B) != null;
	}

	/**
	 * Returns pin B
	 * @return
	 */
	public Marker getPinB() {
		return getMarker(ID_MARKER_B);
	}

	/**
	 * Sets marker B at point found for the given address.
	 * @param address address to look up
	 */
	public void setPinB(String address) {
		if (isInitialized() && isAdded()) {
			Geocoder geocoder = new Geocoder(getActivity(), false);
			geocoder.locationToPoint(address, (searchId, responseCode, location) -> {
				setPinB(location, address);
			});
		}
	}

	/**
	 * Gets latest route from server. 
	 */
	private void updateRoute() {
		// Runs only with both pins on the map. Route data already held is redrawn without a
		// request. Otherwise a non-cancelable dialog is shown if enabled and dismissed in
		// onDirectionsResult.
		if (isInitialized() && isAdded() && getMarker(ID_MARKER_A) != null && getMarker(ID_MARKER_B) != null) {
			if (mOtoRoute.isRouteSet()) {
				onDirectionsResult(mOtoRoute);
			} else {
				if (mShowProgressDialog) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = new ProgressDialog(getActivity());
					mProgressDialog.setMessage(Base.getString(R.string.directions_downloading_route));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
				mOtoRoute.getDirections(this);
			}
		}
	}

	/**
	 * Removes polyline path
	 */
	public void removePolyline() {
		removePolyline(ID_POLYLINE);
		mOtoRoute.clearRoute();
	}

	/**
	 * Returns true if route polyline is drawn
	 * @return
	 */
	public boolean isPolyline() {
		return getPolyline(ID_POLYLINE) != null;
	}

	/**
	 * Returns polyline
	 * @return
	 */
	public Polyline getPolyline() {
		return getPolyline(ID_POLYLINE);
	}

	/**
	 * Called when route was loaded from http request or Google service.
	 * Tries to draw a route.
	 */
	@Override
	public void onDirectionsResult(OtoRoute route) {
		// The dialog is dismissed before the isAdded check so it never stays open when the
		// fragment has been detached during the request.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Abort if fragment is not attached to activity
		if (!isAdded()) {
			return;
		}
		// A null or unset route passed in gives the generic message. A set route while mOtoRoute
		// is unset means the field was cleared meanwhile (removePolyline clears it) or replaced by
		// setRoute, so nothing is drawn.
		if (route == null || !route.isRouteSet()) {
			// Display message when there could not be a route
			Toast.makeText(getActivity(), R.string.directions_cannot_get_directions, Toast.LENGTH_SHORT).show();
		} else {
			// If there was a route found but our mOtoRoute has already given up
			if (!mOtoRoute.isRouteSet()) {
				Toast.makeText(getActivity().getBaseContext(), R.string.directions_cannot_get_directions_between_those_points, Toast.LENGTH_LONG).show();
			} else {
				// Route could be found
				// Show error on Toast if route is too short			
				if (route.getDistance() <= 1000) {
					Toast.makeText(getActivity(), R.string.directions_route_too_short, Toast.LENGTH_SHORT).show();
				} else {
					// * Draw route
					if (getMap() != null) {
						// Draw polyline on map
						drawPolyline(ID_POLYLINE, mOtoRoute.getPolyline(), Color.BLUE);
						if (mPolylineLoaded != null) {
							mPolylineLoaded.onPolylineLoaded();
						}
						// * Adjust camera to view whole polyline					
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							// Retrieve the boundaries
							final LatLngBounds bounds = new LatLngBounds.Builder().include(route.getBoundsNE()).include(route.getBoundsSW()).build();
							final int padding = DisplayHelper.dip(10);
							// If the map is not laid out yet, retry after layout
							if (!safeMoveCamera(bounds, padding)) {
								// Retrieve the map's view element
								final View mapView = getView();

								// Check if the view tree observer is alive
								if (mapView.getViewTreeObserver().isAlive()) {
									mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

										@Override
										public void onGlobalLayout() {

											// Remove our listener
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
												// Before API 16 only the older method name exists;
												// both remove the same listener.
												mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
											} else {
												mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
											}
											safeMoveCamera(bounds, padding);
										}
									});
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adjust camera to view whole polyline
	 */
	private boolean safeMoveCamera(LatLngBounds bounds, int padding) {
		if (isInitialized() && isAdded()) {
			try {
				getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
				return true;
			} catch (IllegalStateException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Adds marker to map and stores it under given id.
	 * @param id
	 * @param options
	 */
	public void addMarker(String id, MarkerOptions options) {
		// Reusing an id overwrites the stored reference without removing the earlier marker from
		// the map, so remove the old id first.
		if (isInitialized() && isAdded()) {
			// Add new marker
			Marker marker = getMap().addMarker(options);
			mMarkers.put(id, marker);
		}
	}

	public Marker getMarker(String id) {
		return mMarkers.containsKey(id) ? mMarkers.get(id) : null;
	}

	public boolean removeMarker(String id) {
		Marker marker = getMarker(id);
		if (marker != null) {
			marker.remove();
			mMarkers.remove(id);
			return true;
		}
		return false;
	}

	public void addPolyline(String id, PolylineOptions options) {
		if (isInitialized() && isAdded()) {
			Polyline polyline = getMap().addPolyline(options);
			mPolylines.put(id, polyline);
		}
	}

	public Polyline getPolyline(String id) {
		return mPolylines.containsKey(id) ? mPolylines.get(id) : null;
	}

	public boolean removePolyline(String id) {
		Polyline polyline = getPolyline(id);
		if (polyline != null) {
			polyline.remove();
			mPolylines.remove(id);
			return true;
		}
		return false;
	}

	/**
	 * Removes every tracked marker and polyline, including both pins and the route line, but
	 * leaves mOtoRoute's places and route unchanged.
	 */
	public void clearMap() {
		for (Map.Entry<String, Marker> entry : mMarkers.entrySet()) {
			entry.getValue().remove();
		}
		mMarkers.clear();
		for (Map.Entry<String, Polyline> entry : mPolylines.entrySet()) {
			entry.getValue().remove();
		}
		mPolylines.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback#onMapLoaded()
	 */
	@Override
	public void onMapLoaded() {
	}

	/**
	 * Draws custom avatar marker
	 * @param id
	 * @param latLng
	 * @param caption
	 * @param logoUrl
	 */
	public void drawAvatarMarker(final String id, final LatLng latLng, final String caption, String logoUrl) {
		if (isInitialized() && isAdded()) {
			drawAvatarMarker(id, latLng, caption, logoUrl, getResources().getColor(R.color.ride_path_active));
		}
	}

	public void drawAvatarMarker(final String id, final LatLng latLng, final String caption, String logoUrl, int color) {
		if (isInitialized() && isAdded()) {
			Target target = new Target() {

				@Override
				public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
					super.onBitmapLoaded(bitmap, from);

					// The marker is added through the main-thread handler since addMarker touches
					// the map.
					mHandler.post(() -> {
						MarkerOptions mark = new MarkerOptions().position(latLng).draggable(false).title(caption).zIndex(0.0f).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
						addMarker(id, mark);
					});
				}
			};

			// The radius is half the 40dp size, which makes the avatar round. At density 2 that is
			// 80px wide with a 40px radius.
			int size = DisplayHelper.dip(40);
			final int border = DisplayHelper.dip(2);
			final int borderPlace = DisplayHelper.dip(2);
			String url = ServiceFactory.getEndpoint().getBaseUrl(logoUrl);

			Picasso.with(getActivity()).load(url).resize(size, size).transform(new RoundedStrokeTransformation(size / 2, border, borderPlace, color)).into(target);
		}
	}

	/**
	 * Create a custom map marker for start point
	 */
	public void drawStartMarker(String id, LatLng latLng, String caption) {
		drawMapMarker(id, latLng, caption, getResources().getColor(R.color.text_green));
	}

	/**
	 * Create a custom map marker for end point
	 */
	public void drawEndMarker(String id, LatLng latLng, String caption) {
		drawMapMarker(id, latLng, caption, getResources().getColor(R.color.text_red));
	}

	/**
	 * Add to map new drawable marker with specified color on it.
	 * @param id marker id
	 * @param latLng location
	 * @param caption Marker caption.
	 * @param color marker color.
	 */
	public void drawMapMarker(String id, LatLng latLng, String caption, int color) {
		if (isInitialized() && isAdded()) {
			IconDrawable icon = new BitmapIconDrawable(getActivity(), OtoIcons.oto_map_marker);
			icon.sizeDp(38).color(color);
			// Anchor 0.85 puts the location near the bottom of the pin icon instead of its center,
			// unlike avatars, which anchor at the center.
			MarkerOptions markerOptions = new MarkerOptions().position(latLng).draggable(false).zIndex(0.0f).title(caption).anchor(0.5f, 0.85f).icon(BitmapDescriptorFactory.fromBitmap(BitmapIconDrawable.toBitmap(icon)));
			addMarker(id, markerOptions);
		}
	}

	/**
	 * Draws map path.
	 * @param id
	 * @param points
	 */
	public void drawPolyline(String id, List<LatLng> points) {
		drawPolyline(id, points, getResources().getColor(R.color.ride_path_active));
	}

	/**
	 * Draws map path.
	 * @param id
	 * @param points
	 * @param color
	 */
	public void drawPolyline(String id, List<LatLng> points, int color) {
		int width = DisplayHelper.dip(3);
		PolylineOptions polyOptions = new PolylineOptions().addAll(points).width(width).color(color);
		addPolyline(id, polyOptions);
	}

	/**
	 * Moves marker to new location using animation.
	 * @param marker
	 * @param finalPosition
	 * @param onEndListener
	 */
	private void animateMarker(final Marker marker, final LatLng finalPosition, MarkerAnimation.OnMarkerAnimationEndListener onEndListener) {
		// When the map is not ready or the fragment is detached, there is no animation, but the
		// end listener still runs at once so the caller's follow-up still happens.
		if (isInitialized() && isAdded()) {
			Log.d(TAG, "animateMarker: Moving marker=" + marker.getId() + ", from=" + LatLngUtils.toLonLat(marker.getPosition()) + ", to=" + LatLngUtils.toLonLat(finalPosition));
			new MarkerAnimation(marker).setFinalPosition(finalPosition).setEndListener(onEndListener).start();
		} else {
			if (onEndListener != null) {
				onEndListener.onAnimationEnd();
			}
		}
	}

	/**
	 * Returns true if route is set. 
	 * @return
	 */
	public boolean isRouteSet() {
		// True only with both pins, a drawn polyline and route data all present.
		return isPinA() && isPinB() && isPolyline() && mOtoRoute.isRouteSet();
	}

	/**
	 * Returns route object 
	 * @return
	 */
	public OtoRoute getRoute() {
		return mOtoRoute;
	}

	/**
	 * Set new route. 
	 * @param route
	 */
	public void setRoute(OtoRoute route) {
		mOtoRoute = route;
		refresh();
	}

	/**
	 * Sets pins for the route places and draws the route if it is set.
	 */
	public void refresh() {
		// Pins are set only for places the route holds, with the route's stored names as captions.
		if (mOtoRoute.getPlaceA() != null) {
			setPinA(mOtoRoute.getPlaceA(), mOtoRoute.getPlaceNameA());
		}
		if (mOtoRoute.getPlaceB() != null) {
			setPinB(mOtoRoute.getPlaceB(), mOtoRoute.getPlaceNameB());
		}
		if (mOtoRoute.isRouteSet()) {
			onDirectionsResult(mOtoRoute);
		}
	}

	/**
	 * Sets a listener for map screen gestures.
	 * @param onTouchListener
	 */
	public void addTouchListener(OnTouchListener onTouchListener) {
		// Adding an already registered listener is a no-op, so each listener is called once per
		// event.
		synchronized (mTouchListeners) {
			if (!mTouchListeners.contains(onTouchListener)) {
				mTouchListeners.add(onTouchListener);
			}
		}
	}

	public void removeTouchListeners(OnTouchListener onTouchListener) {
		synchronized (mTouchListeners) {
			mTouchListeners.remove(onTouchListener);
		}
	}

	/**
	 * Class used to bypass screen gestures.
	 * See {@link GoogleMapFragment#addTouchListener(OnTouchListener)}
	 * {@link TouchableWrapper#dispatchTouchEvent(MotionEvent)}
	 */
	public class TouchableWrapper extends FrameLayout {

		private boolean mMoveTriggered = false;
		private float mDownX = 0;
		private float mDownY = 0;
		private static final float MOVE_SLOP = 20;

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// Listeners only observe. The event always goes on to super, so the map still handles
			// the gesture. Listeners are notified only while at least one is registered.
			if (mTouchListeners != null && mTouchListeners.size() > 0) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mMoveTriggered = false;
					mDownX = event.getX();
					mDownY = event.getY();
					Stream.of(mTouchListeners).forEach((value) -> value.onTouch());
					break;
				case MotionEvent.ACTION_MOVE:
					if (!mMoveTriggered) {
						float deltaX = event.getX() - mDownX;
						float deltaY = event.getY() - mDownY;
						// onMove fires at most once per gesture, after the finger leaves a 20
						// pixel box on either axis. For example, down at (100,100) and move to
						// (115,125) gives deltaY 25, which triggers it.
						if (Math.abs(deltaX) > MOVE_SLOP || Math.abs(deltaY) > MOVE_SLOP) {
							Stream.of(mTouchListeners).forEach((value) -> value.onMove());
							mMoveTriggered = true;
						}
					}
					break;
				// Only ACTION_UP ends a gesture here. A cancelled gesture does not call onRelease.
				case MotionEvent.ACTION_UP:
					Stream.of(mTouchListeners).forEach((value) -> value.onRelease());
					break;
				}
			}
			return super.dispatchTouchEvent(event);
		}
	}

	/**
	 * Adapter for {@link OnTouchListener}. Use this if do not want to implement all values.	
	 */
	public static abstract class SimpleOnTouchListener implements OnTouchListener {

		/*
		 * (non-Javadoc)
		 * @see eu.quatavan.maps.GoogleMapFragment.OnTouchListener#onRelease()
		 */
		@Override
		public void onRelease() {
			// By default a release also calls onTouch, so a subclass implementing only onTouch
			// hears both down and up.
			onTouch();
		}

		/*
		 * (non-Javadoc)
		 * @see eu.quatavan.maps.GoogleMapFragment.OnTouchListener#onMove()
		 */
		@Override
		public void onMove() {
		}
	}

	public static interface OnTouchListener {

		public void onTouch();

		public void onMove();

		public void onRelease();
	};

	public interface OnPlaceSetListener {

		public void onPlaceSet(LatLng latLng, String caption);
	}

	public interface OnPolylineLoaded {

		public void onPolylineLoaded();
	}

	public void setOnPolylineLoaded(OnPolylineLoaded polylineLoaded) {
		mPolylineLoaded = polylineLoaded;
	}

	public interface OnMapInitializedListener {

		public void onMapInitialized(GoogleMapFragment fragment);
	}

	public void setOnInitializedListener(OnMapInitializedListener onInitializedListener) {
		mOnInitializedListener = onInitializedListener;
	}

	private interface OnMarkerListener {

		public void onSetMarker(Marker marker, String name);
	}

	/**
	 * Draws gradient shadows at the top and bottom of the map.
	 */
	private static class ShadowView extends View {

		private GradientDrawable topShadow;
		private GradientDrawable bottomShadow;
		/**
		 * Each gradient fades from a half-transparent dark color to fully transparent.
		 */
		private static final int[] SHADOWS_COLORS_TOP = new int[] { 0x80000000, 0x00000000 };
		private static final int[] SHADOWS_COLORS_BOTTOM = new int[] { 0x80020203, 0x00000000 };
		private static final int SHADOW_HEIGHT = DisplayHelper.dip(4);

		public ShadowView(Context context) {
			super(context);
			if (topShadow == null) {
				topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, SHADOWS_COLORS_TOP);
			}
			if (bottomShadow == null) {
				bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, SHADOWS_COLORS_BOTTOM);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			drawShadows(canvas);
		}

		private void drawShadows(Canvas canvas) {
			// Bounds are recomputed on every draw, so the 4dp strips follow size changes of the
			// view.
			topShadow.setBounds(0, 0, getWidth(), SHADOW_HEIGHT);
			topShadow.draw(canvas);
			bottomShadow.setBounds(0, getHeight() - SHADOW_HEIGHT, getWidth(), getHeight());
			bottomShadow.draw(canvas);
		}
	}

}
