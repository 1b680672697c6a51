/*
 * Plain stand-in for the camera library com.commonsware.cwac.cam2 (CommonsWare), which no registry
 * serves; a camera is a device and is not rebuilt. Written from the project's only caller,
 * CameraActivity. One picture to take and where its JPEG goes; with no Uri the picture
 * is only handed to the PictureTakenEvent. The media-store and orientation flags do not apply to
 * the stand-in picture.
 */
package com.commonsware.cwac.cam2;

import android.content.Context;
import android.net.Uri;

public class PictureTransaction {

    final Uri mOutput;

    private PictureTransaction(Uri output) {
        mOutput = output;
    }

    public static class Builder {
        private Uri mOutput;

        public Builder toUri(Context context, Uri output, boolean updateMediaStore, boolean skipOrientationNormalization) {
            mOutput = output;
            return this;
        }

        public PictureTransaction build() {
            return new PictureTransaction(mOutput);
        }
    }
}
