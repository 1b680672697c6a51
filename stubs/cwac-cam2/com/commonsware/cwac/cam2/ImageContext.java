/*
 * Plain stand-in for the camera library com.commonsware.cwac.cam2 (CommonsWare), which no registry
 * serves; a camera is a device and is not rebuilt. Written from the project's only caller,
 * CameraActivity. A taken picture: its JPEG bytes, decoded into a bitmap on demand.
 */
package com.commonsware.cwac.cam2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageContext {

    private final byte[] mJpeg;
    private Bitmap mBitmap;

    ImageContext(byte[] jpeg) {
        mJpeg = jpeg;
    }

    /**
     * @param decode whether to decode the JPEG if no bitmap was made yet; if false, may return null
     * @param mutable whether a newly decoded bitmap may be changed
     */
    public Bitmap getBitmap(boolean decode, boolean mutable) {
        if (mBitmap == null && decode) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = mutable;
            mBitmap = BitmapFactory.decodeByteArray(mJpeg, 0, mJpeg.length, options);
        }
        return mBitmap;
    }
}
