/*
 * Plain stand-in for the camera library com.commonsware.cwac.cam2 (CommonsWare), which no registry
 * serves; a camera is a device and is not rebuilt. Written from the project's only caller,
 * CameraActivity. How the user zooms: by pinching the preview or with a seek bar.
 */
package com.commonsware.cwac.cam2;

public enum ZoomStyle {
    PINCH,
    SEEKBAR
}
