/*
 * Plain stand-in for the camera library com.commonsware.cwac.cam2 (CommonsWare), which no registry
 * serves; a camera is a device and is not rebuilt. Written from the project's only caller,
 * CameraActivity. The focus mode asked for; the stand-in camera has no focus.
 */
package com.commonsware.cwac.cam2;

public enum FocusMode {
    CONTINUOUS
}
