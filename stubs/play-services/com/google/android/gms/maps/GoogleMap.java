/*
 * Stand-in for Google Play services' GoogleMap (the real map needs the Play services app and its
 * renderer, which cannot run here). It draws nothing: it keeps the markers and polylines added to
 * it, the UiSettings, the padding and the camera position. Camera updates are applied at once
 * (animations jump): the camera-move-started listener is told within the call, the camera-idle one
 * on the next pass of the main looper, as a device reports it once the map is drawn.
 * Fitting a LatLngBounds uses Web Mercator with 256 dp per world at zoom 0 and the size of the map
 * view, so it throws IllegalStateException before the view is laid out. A drag on the map view
 * pans the camera (see SupportMapFragment) and reports REASON_GESTURE.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final double WORLD_DP = 256;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final int[] mPadding = new int[4];
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private View mView;
    private int mNextId;

    GoogleMap() {
    }

    /**
     * The view the map is shown in, or null while the fragment has no view.
     */
    void setView(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker("m" + mNextId++, options, mMarkers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline("pl" + mNextId++, options, mPolylines);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = resolve(update);
        cameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        mCameraPosition = position;
        new Handler(Looper.getMainLooper()).post(this::cameraIdle);
    }

    /**
     * Nothing is rendered, so the animation ends at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The map has nothing to load, so the callback runs on the next pass of the main looper.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
        }
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    void cameraMoveStarted(int reason) {
        if (mOnCameraMoveStartedListener != null) {
            mOnCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    void cameraIdle() {
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    /**
     * Moves the camera target by a drag of dx, dy pixels on the map view.
     */
    void scrollBy(float dx, float dy) {
        double world = WORLD_DP * Math.pow(2, mCameraPosition.zoom) * mView.getResources().getDisplayMetrics().density;
        LatLng target = mCameraPosition.target;
        double x = toX(target.longitude) + dx / world;
        double y = Math.max(0, Math.min(1, toY(target.latitude) + dy / world));
        mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(toLatitude(y), x * 360 - 180), mCameraPosition.zoom);
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.mBounds == null) {
            return CameraPosition.fromLatLngZoom(update.mTarget, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom)));
        }
        if (mView == null || mView.getWidth() == 0 || mView.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        float density = mView.getResources().getDisplayMetrics().density;
        double width = (mView.getWidth() - mPadding[0] - mPadding[2] - 2 * update.mPadding) / density;
        double height = (mView.getHeight() - mPadding[1] - mPadding[3] - 2 * update.mPadding) / density;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        LatLngBounds bounds = update.mBounds;
        double spanX = toX(bounds.northeast.longitude) - toX(bounds.southwest.longitude);
        double spanY = toY(bounds.southwest.latitude) - toY(bounds.northeast.latitude);
        double zoom = Math.min(log2(width / WORLD_DP / spanX), log2(height / WORLD_DP / spanY));
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * Longitude as a fraction of the world width, 0 at -180.
     */
    private static double toX(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude as a fraction of the Web Mercator world height, 0 at the top.
     */
    private static double toY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double toLatitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
