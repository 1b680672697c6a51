/*
 * Stand-in for Google Play services' SupportMapFragment (the real map needs the Play services
 * app and its renderer, which cannot run here). An androidx Fragment whose view is a blank
 * FrameLayout standing for the map. The fragment keeps one GoogleMap, made with its first view;
 * getMapAsync hands it to the callback on the main looper, at once if the map exists, otherwise
 * after the view is created. A drag on the view pans the map's camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPendingCallbacks.add(callback);
        } else {
            final GoogleMap map = mMap;
            mHandler.post(() -> callback.onMapReady(map));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        MapView view = new MapView(inflater.getContext(), mMap);
        mMap.setView(view);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            getMapAsync(callback);
        }
        mPendingCallbacks.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMap != null) {
            mMap.setView(null);
        }
    }

    /**
     * The map's surface: draws nothing, turns a drag into a camera pan.
     */
    private static class MapView extends FrameLayout {

        private final GoogleMap mMap;
        private final int mTouchSlop;
        private float mLastX;
        private float mLastY;
        private boolean mDragging;

        MapView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mDragging) {
                        if (Math.abs(event.getX() - mLastX) <= mTouchSlop && Math.abs(event.getY() - mLastY) <= mTouchSlop) {
                            break;
                        }
                        mDragging = true;
                        mMap.cameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                    mMap.scrollBy(mLastX - event.getX(), mLastY - event.getY());
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        mDragging = false;
                        mMap.cameraIdle();
                    }
                    break;
            }
            return true;
        }
    }
}
