/*
 * Shows a route on a Google map, built from a Spots list. setSpots places, moves or removes up to
 * four markers, then asks an OtoRoute for directions and draws the returned legs as paired
 * background and center polylines. Once the legs are drawn, it fits the camera to the route
 * bounds. Markers and polylines are kept in string-keyed maps so they can be replaced or cleared
 * by id. A marker jump larger than 100 is animated, and while any animation runs the directions
 * request is postponed; each animation's end listener asks for directions again. The map view is
 * wrapped in a FrameLayout that reports down and up touches and can overlay edge shadows.
 */
package eu.quatavan.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import eu.quatavan.R;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.LatLngUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    public interface OnTouchListener {
        public void onTouch();
    }

    private final static String TAG = "eu.quatavan.maps.RouteMapFragment";
    private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000; // request code of the Play Services error dialog
    private final static int MAP_ZOOM = 5;
    private final static LatLng MAP_CENTER = new LatLng(52.30344, 19.309616); // Poland
    /**
     * Argument key; when the fragment's arguments hold true under it, onCreateView lays a
     * ShadowView over the map.
     */
    public static final String KEY_SHADOW = RouteMapFragment.class.getName() + ".KEY_SHADOW";

    public interface OnMapInitializedListener {
        public void onMapInitialized(RouteMapFragment map);
    }

    /**
     * Null until the map is ready; isInitialized tests it, and marker and polyline adds are
     * skipped while it is null.
     */
    private GoogleMap mMap;
    private OnMapInitializedListener mOnInitializedListener;
    private OnTouchListener mTouchListener;
    private OtoRoute.OnDirectionsResultListener mDirectionsListener;
    /**
     * Spot markers are keyed by the SpotType name that moveOrSetMarkers passes in.
     */
    private final Map<String, Marker> mMarkers = new HashMap<>();
    private final Map<String, Polyline> mPolylines = new HashMap<>();
    /**
     * Running marker animations; while this list is non-empty, getDirections returns without
     * requesting anything.
     */
    private final List<MarkerAnimation> mAnimators = new ArrayList<>();
    /**
     * The latest directions request; its callback compares against this field to drop results from
     * older requests.
     */
    private OtoRoute mRoute;
    private Spots mSpots;

    public RouteMapFragment() {
        // Captures the map as soon as it is available, so getMap works even before onMapReady has
        // run.
        this.getMapAsync(googleMap -> mMap = googleMap);
    }

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // The map view from the superclass is placed inside a TouchableWrapper so touches can be
        // observed without consuming them.
        final View mapView = super.onCreateView(layoutInflater, parent, savedInstanceState);

        final ViewGroup.LayoutParams rllp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final TouchableWrapper mainView = new TouchableWrapper(this.getActivity());
        mainView.setLayoutParams(rllp);
        mainView.addView(mapView);

        if (this.getArguments() != null && this.getArguments().getBoolean(KEY_SHADOW, false)) {
            // Added after the map view, so the FrameLayout draws the shadows on top of the map.
            mainView.addView(new ShadowView(this.getActivity()), rllp);
        }
        // Sets a transparent background on every SurfaceView found in the map view tree.
        setMapTransparent((ViewGroup) mapView);
        this.getMapAsync(this);

        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A null value clears all markers and polylines; otherwise markers are updated first, and
     * directions follow, either at once or from the end of the last marker animation.
     */
    public void setSpots(Spots spots) {
        mSpots = spots;
        if(spots != null) {
            moveOrSetMarkers();
            getDirections();
        } else {
            clearMap();
        }
    }

    public OtoRoute getRoute() {
        return mRoute;
    }

    public void setOnInitializedListener(OnMapInitializedListener listener) {
        mOnInitializedListener = listener;
    }

    public void setTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    public void setDirectionsListener(OtoRoute.OnDirectionsResultListener listener) {
        mDirectionsListener = listener;
    }

    /**
     * Builds a fresh OtoRoute from the spots in list order. For example, ROUTE_START,
     * SEGMENT_START, an untyped spot and ROUTE_END give A, a desired-passage waypoint, a plain
     * waypoint and B.
     */
    private void getDirections() {
        if (!isAdded() || isPendingAnimation()) {
            return;
        }
        // set all points
        mRoute = new OtoRoute();
        for (int i = 0; i < mSpots.size(); i++) {
            final Spots.Spot spot = mSpots.get(i);
            if (spot.isType(Spots.Spot.SpotType.ROUTE_START)) {
                mRoute.setPlaceA(spot.address.point, spot.address.full);
            } else if (spot.isType(Spots.Spot.SpotType.ROUTE_END)) {
                mRoute.setPlaceB(spot.address.point, spot.address.full);
            } else {
                final boolean desiredPassage = spot.isType(Spots.Spot.SpotType.SEGMENT_START) ||
                        spot.isType(Spots.Spot.SpotType.SEGMENT_END);
                mRoute.addWaypoint(spot.address.point, spot.address.full, desiredPassage);
            }
        }
        // Without both endpoints no request is made; clearing the polylines keeps a stale route
        // from staying drawn.
        if (mRoute.getPlaceA() == null || mRoute.getPlaceB() == null) {
            // leave before, make sure nothing is being drawn onto the map
            clearPolylines();
            return;
        }
        // make call
        mRoute.getDirections(route -> {
            // Results are dropped if the fragment is detached, a newer request replaced mRoute, the
            // route came back unset or the spots were cleared.
            if (!isAdded() || route != mRoute || !mRoute.isRouteSet() || mSpots == null) {
                // route canceled
                // route result is outdated or for other route
                // do nothing
                return;
            } else {
                // draw route
                drawPolylines();
                // The camera moves only after the polylines are drawn, and the listener is told
                // last, so it sees a fully drawn route.
                zoomToRoute();
                if (mDirectionsListener != null) {
                    mDirectionsListener.onDirectionsResult(mRoute);
                }
            }
        });
    }

    /**
     * Each of the four types is handled even when the spot is missing, so a marker whose spot
     * disappeared is removed.
     */
    private void moveOrSetMarkers() {
        // update 4 spots
        for (Spots.Spot.SpotType spotType : new Spots.Spot.SpotType[]{
                Spots.Spot.SpotType.ROUTE_START,
                Spots.Spot.SpotType.ROUTE_END,
                Spots.Spot.SpotType.SEGMENT_START,
                Spots.Spot.SpotType.SEGMENT_END}) {
            Spots.Spot spot = mSpots.getSpot(spotType);
            moveOrSetMarker(spotType.toString(), spot);
        }
    }

    /**
     * There are three outcomes: a spot with an existing marker moves it, a spot without one adds
     * it, and a marker without a spot is removed.
     */
    private void moveOrSetMarker(String markerId, Spots.Spot spot) {
        Marker marker = getMarker(markerId);

        if (spot != null && marker != null) {
            // move animated if distance moved bigger than 100, otherwise just move in place
            final double distancePitagoras = LatLngUtils.distancePitagoras(
                    marker.getPosition(), spot.address.point);
            // Distances above 100, as measured by LatLngUtils.distancePitagoras, are animated;
            // smaller moves jump in place.
            if (distancePitagoras > 100) {
                final MarkerAnimation animator = new MarkerAnimation(marker);
                // The animator is registered before it starts, so isPendingAnimation is already
                // true when getDirections runs right after this loop.
                mAnimators.add(animator);
                animator
                        .setFinalPosition(spot.address.point)
                        .setEndListener(() -> {
                            // Each finishing animation retries directions, but getDirections still
                            // returns early until the last animation has left the list.
                            mAnimators.remove(animator);
                            if (mSpots != null) {
                                getDirections();
                            }
                        })
                        .start();
            } else {
                marker.setPosition(spot.address.point);
            }
        }
        if (spot != null && marker == null) {
            // addMarker stores nothing while the map is not ready, so a later setSpots call adds
            // this marker again.
            addMarker(markerId, MapHelper.marker(getContext(), spot));
        }
        if (spot == null && marker != null) {
            removeMarker(markerId);
        }
    }

    private boolean isPendingAnimation() {
        return mAnimators.size() > 0;
    }

    /**
     * The style of each leg depends on the leg count and on whether the segment ends are different
     * Spot objects from the route ends; the != comparisons check object identity, not position.
     */
    private void drawPolylines() {
        if (!isAdded()) {
            return;
        }
        clearPolylines();

        final List<OtoRoute.Leg> legs = mRoute.getLegs();

        // With three legs and both segment ends inside the route, the first and last legs use the
        // main style and the middle leg the common style.
        if (mSpots.getRouteStart() != mSpots.getSegmentStart() && mSpots.getRouteEnd() != mSpots.getSegmentEnd()
                && legs.size() == 3) {
            addPolyline("inFrontBckgnd", MapHelper.polylineMainBckgnd(legs.get(0).getPath()));
            addPolyline("inFrontCenter", MapHelper.polylineMainCenter(legs.get(0).getPath()));
            addPolyline("commonBckgnd", MapHelper.polylineCommonBckgnd(legs.get(1).getPath()));
            addPolyline("commonCenter", MapHelper.polylineCommonCenter(legs.get(1).getPath()));
            addPolyline("behindBckgnd", MapHelper.polylineMainBckgnd(legs.get(2).getPath()));
            addPolyline("behindCenter", MapHelper.polylineMainCenter(legs.get(2).getPath()));

        } else if (legs.size() == 2
                && mSpots.getRouteStart() != mSpots.getSegmentStart()) {

            addPolyline("inFrontBckgnd", MapHelper.polylineMainBckgnd(legs.get(0).getPath()));
            addPolyline("inFrontCenter", MapHelper.polylineMainCenter(legs.get(0).getPath()));
            addPolyline("commonBckgnd", MapHelper.polylineCommonBckgnd(legs.get(1).getPath()));
            addPolyline("commonCenter", MapHelper.polylineCommonCenter(legs.get(1).getPath()));

        } else if (legs.size() == 2
                && mSpots.getRouteEnd() != mSpots.getSegmentEnd()) {

            addPolyline("commonBckgnd", MapHelper.polylineCommonBckgnd(legs.get(0).getPath()));
            addPolyline("commonCenter", MapHelper.polylineCommonCenter(legs.get(0).getPath()));
            addPolyline("behindBckgnd", MapHelper.polylineMainBckgnd(legs.get(1).getPath()));
            addPolyline("behindCenter", MapHelper.polylineMainCenter(legs.get(1).getPath()));

        } else if (legs.size() > 0) {

            addPolyline("commonBckgnd", MapHelper.polylineCommonBckgnd(legs.get(0).getPath()));
            addPolyline("commonCenter", MapHelper.polylineCommonCenter(legs.get(0).getPath()));
        }
    }

    private void zoomToRoute() {
        int sdk = Build.VERSION.SDK_INT;
        // Below Gingerbread the camera is left where it is.
        if (sdk >= Build.VERSION_CODES.GINGERBREAD) {
            final LatLngBounds bounds = new LatLngBounds.Builder().
                    include(mRoute.getBoundsNE()).
                    include(mRoute.getBoundsSW()).
                    build();
            final int padding = DisplayHelper.dip(10);
            // newLatLngBounds throws IllegalStateException while the map view has no size yet, so
            // on failure the move is retried once after the next global layout.
            if (!safeMoveCamera(bounds, padding)) {
                final View view = this.getView();
                // bit hacky, if the move is not successful yet it is retried after the next layout
                if (view.getViewTreeObserver().isAlive()) {
                    view.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            // Older API levels only offer the deprecated removal method; either
                            // branch makes the listener run just once.
                            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            // The retry's result is ignored; if it fails again, the camera stays
                            // where it was.
                            safeMoveCamera(bounds, padding);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false when the map is not ready, the fragment is detached, or the camera cannot be
     * moved yet, which lets zoomToRoute schedule its retry.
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

    public boolean isInitialized() {
        return getMap() != null;
    }

    /**
     * Returns null without touching the registry when the map is not ready or the fragment is
     * detached.
     */
    public Marker addMarker(String id, MarkerOptions options) {
        Marker result = null;
        if (isInitialized() && isAdded()) {
            result = getMap().addMarker(options);
            mMarkers.put(id, result);
        }
        return result;
    }

    /**
     * Unknown ids give null.
     */
    public Marker getMarker(String id) {
        if (mMarkers.containsKey(id)) {
            return mMarkers.get(id);
        }
        return null;
    }

    /**
     * Removes the marker from the map and from the registry; returns false when no marker has that
     * id.
     */
    public boolean removeMarker(String id) {
        boolean isRemoved = false;
        Marker marker = getMarker(id);
        if (marker != null) {
            marker.remove();
            mMarkers.remove(id);
            isRemoved = true;
        }
        return isRemoved;
    }

    /**
     * Like addMarker, this silently does nothing until the map is ready and the fragment is added.
     */
    public void addPolyline(String id, PolylineOptions options) {
        if (isInitialized() && isAdded()) {
            Polyline polyline = getMap().addPolyline(options);
            mPolylines.put(id, polyline);
        }
    }

    public Polyline getPolyline(String id) {
        if (mPolylines.containsKey(id)) {
            return mPolylines.get(id);
        }
        return null;
    }

    /**
     * Returns false when no polyline has that id.
     */
    public boolean removePolyline(String id) {
        boolean isRemoved = false;
        final Polyline polyline = getPolyline(id);
        if (polyline != null) {
            polyline.remove();
            mPolylines.remove(id);
            isRemoved = true;
        }
        return isRemoved;
    }

    /**
     * Each marker is removed from the map before the registry is emptied, so no registered marker
     * stays visible.
     */
    public void clearMarkers() {
        for (Map.Entry<String, Marker> entry : mMarkers.entrySet()) {
            entry.getValue().remove();
        }
        mMarkers.clear();
    }

    public void clearPolylines() {
        for (Map.Entry<String, Polyline> entry : mPolylines.entrySet()) {
            entry.getValue().remove();
        }
        mPolylines.clear();
    }

    /**
     * setSpots(null) relies on this to wipe both the route lines and the spot markers.
     */
    public void clearMap() {
        clearPolylines();
        clearMarkers();
    }

    /**
     * Walks the view tree depth-first, recursing into every ViewGroup.
     */
    private void setMapTransparent(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Handles the result of the Play Services error dialog; on RESULT_OK the availability check
     * runs again, and any other request code goes to the superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CONNECTION_FAILURE_RESOLUTION_REQUEST: {
                if (resultCode == Activity.RESULT_OK) {
                    initializeMap();
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks Play Services. A recoverable problem shows an error dialog whose target is this
     * fragment, so its result comes back through onActivityResult; anything else shows a toast.
     * Exceptions are logged and swallowed.
     */
    private void initializeMap() {
        try {
            // Check if Google Play services is available, offer an error dialog otherwise
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity());
            if (status != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                    Log.d(TAG, "Google Play Service not availble but recoverable");
                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this.getActivity(),
                            CONNECTION_FAILURE_RESOLUTION_REQUEST);
                    SupportErrorDialogFragment errorFragment = SupportErrorDialogFragment.newInstance(errorDialog);
                    errorFragment.setTargetFragment(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                    errorFragment.show(getFragmentManager(), "error_dialog");
                } else {
                    Log.d(TAG, "Google Play Service not availble");
                    Toast.makeText(this.getActivity(), R.string.google_play_services_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "GooglePlayServices error: " + e.toString());
        }
    }

    /**
     * Hides the my-location and toolbar buttons, shows the default center at zoom 5, and only then
     * notifies the initialized listener.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        // initial move to center of Poland
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(MAP_CENTER, MAP_ZOOM));
        if (mOnInitializedListener != null) {
            mOnInitializedListener.onMapInitialized(this);
        }
    }

    /**
     * Draws gradient strips at the top and bottom edges, each fading from half-transparent dark to
     * fully transparent.
     */
    private static class ShadowView extends View {

        private static final int[] SHADOWS_COLORS_TOP = new int[]{0x80000000, 0};
        private static final int[] SHADOWS_COLORS_BOTTOM = new int[]{0x80020203, 0};
        /**
         * Converted with DisplayHelper.dip, so the strip keeps a similar physical height across
         * screen densities.
         */
        private static final int SHADOW_HEIGHT = DisplayHelper.dip(4);
        private GradientDrawable topShadow;
        private GradientDrawable bottomShadow;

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

        /**
         * Bounds are set on every draw, so the bottom strip follows the current height.
         */
        private void drawShadows(Canvas canvas) {
            topShadow.setBounds(0, 0, getWidth(), SHADOW_HEIGHT);
            topShadow.draw(canvas);

            bottomShadow.setBounds(0, getHeight() - SHADOW_HEIGHT, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
    }

    /**
     * Specialized class for listening for touch of MapView.
     */
    public class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        /**
         * The listener fires on both ACTION_DOWN and ACTION_UP, so once per press and once per
         * release; moves and cancels do not notify. The event is always passed on, so the map
         * still handles it.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mTouchListener != null) {
                        mTouchListener.onTouch();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mTouchListener != null) {
                        mTouchListener.onTouch();
                    }
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }

}
