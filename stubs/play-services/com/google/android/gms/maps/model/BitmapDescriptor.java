/*
 * Stand-in for Google Play services' maps BitmapDescriptor (the real library needs the Play
 * services app, which cannot run here): the image of a marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
