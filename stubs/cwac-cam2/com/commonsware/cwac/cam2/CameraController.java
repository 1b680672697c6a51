/*
 * Plain stand-in for the camera library com.commonsware.cwac.cam2 (CommonsWare), which no registry
 * serves; a camera is a device and is not rebuilt. Written from the project's only caller,
 * CameraActivity. Drives the stand-in camera: start() asks the caller for one view per
 * camera with a ControllerReadyEvent, then opens the camera shown in the first view;
 * switchCamera() moves on to the next view. Zoom is a level from 0 to 100 whose change completes at
 * once. The focus mode, error receiver and flash and video flags do not apply to it.
 */
package com.commonsware.cwac.cam2;

import android.os.ResultReceiver;
import android.view.View;

import de.greenrobot.event.EventBus;

import java.util.List;

public class CameraController {

    public static class ControllerReadyEvent {
        private final CameraController mController;

        ControllerReadyEvent(CameraController controller) {
            mController = controller;
        }

        public boolean isEventForController(CameraController controller) {
            return mController == controller;
        }
    }

    private static final int MAX_ZOOM = 100;
    private static final int DEFAULT_SIZE_WIDTH = 640;
    private static final int DEFAULT_SIZE_HEIGHT = 480;

    private CameraEngine mEngine;
    private CameraSelectionCriteria mCriteria;
    private List<CameraView> mCameraViews;
    private int mCurrent;
    private boolean mOpen;
    private int mZoom;
    private int mQuality;

    public CameraController(FocusMode focusMode, ResultReceiver onError, boolean allowChangeFlashMode, boolean isVideo) {
    }

    public void setEngine(CameraEngine engine, CameraSelectionCriteria criteria) {
        mEngine = engine;
        mCriteria = criteria;
    }

    /**
     * The stand-in device has one camera for each facing; an exact facing match leaves one.
     */
    public int getNumberOfCameras() {
        int count = 0;
        for (Facing facing : Facing.values()) {
            if (!mCriteria.mFacingExactMatch || facing == mCriteria.mFacing) count++;
        }
        return count;
    }

    public void setCameraViews(List<CameraView> cameraViews) {
        mCameraViews = cameraViews;
        mCurrent = 0;
        open();
    }

    /**
     * @param quality 0 for a smaller JPEG, 1 for the best one
     */
    public void setQuality(int quality) {
        mQuality = quality;
    }

    public void start() {
        if (mCameraViews == null) {
            EventBus.getDefault().post(new ControllerReadyEvent(this));
        } else {
            open();
        }
    }

    public void stop() {
        mOpen = false;
    }

    public void destroy() {
        stop();
        mCameraViews = null;
    }

    public void switchCamera() {
        mCameraViews.get(mCurrent).setVisibility(View.INVISIBLE);
        mCurrent = (mCurrent + 1) % mCameraViews.size();
        mCameraViews.get(mCurrent).setVisibility(View.VISIBLE);
        open();
    }

    public boolean supportsZoom() {
        return true;
    }

    /**
     * @return whether the zoom changes; a SmoothZoomCompletedEvent follows if it does
     */
    public boolean setZoom(int level) {
        level = Math.max(0, Math.min(MAX_ZOOM, level));
        if (!mOpen || level == mZoom) return false;
        mZoom = level;
        EventBus.getDefault().post(new CameraEngine.SmoothZoomCompletedEvent());
        return true;
    }

    public boolean changeZoom(int delta) {
        return setZoom(mZoom + delta);
    }

    public void takePicture(PictureTransaction transaction) {
        CameraView view = mCameraViews.get(mCurrent);
        int width = view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE_WIDTH;
        int height = view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE_HEIGHT;
        mEngine.takePicture(transaction, width, height, mQuality > 0 ? 100 : 80);
    }

    private void open() {
        mOpen = true;
        mEngine.open();
    }
}
