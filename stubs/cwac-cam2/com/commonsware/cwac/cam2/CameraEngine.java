/*
 * Plain stand-in for the camera library com.commonsware.cwac.cam2 (CommonsWare), which no registry
 * serves; a camera is a device and is not rebuilt. Written from the project's only caller,
 * CameraActivity. The stand-in camera device. Opening always succeeds; a picture is a
 * dark grey frame of the preview's size, written as JPEG on the executor (a background thread when
 * none is given) to the transaction's Uri, if any, and announced with a PictureTakenEvent. Events go
 * out on greenrobot's default EventBus.
 */
package com.commonsware.cwac.cam2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CameraEngine {

    public static class OpenedEvent {
        public final Exception exception;

        OpenedEvent(Exception exception) {
            this.exception = exception;
        }
    }

    public static class PictureTakenEvent {
        public final Exception exception;
        private final ImageContext mImageContext;

        PictureTakenEvent(ImageContext imageContext, Exception exception) {
            mImageContext = imageContext;
            this.exception = exception;
        }

        public ImageContext getImageContext() {
            return mImageContext;
        }
    }

    public static class SmoothZoomCompletedEvent {
    }

    private final Context mContext;
    private final Executor mExecutor;

    private CameraEngine(Context context, Executor executor) {
        mContext = context;
        mExecutor = executor;
    }

    /**
     * @param executor where pictures are made and written; null for a background thread of its own
     */
    public static CameraEngine buildInstance(Context context, Executor executor) {
        return new CameraEngine(context.getApplicationContext(), executor != null ? executor : Executors.newSingleThreadExecutor());
    }

    void open() {
        EventBus.getDefault().post(new OpenedEvent(null));
    }

    void takePicture(PictureTransaction transaction, int width, int height, int jpegQuality) {
        mExecutor.execute(() -> {
            try {
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.DKGRAY);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpeg);
                frame.recycle();
                if (transaction.mOutput != null) {
                    try (OutputStream out = mContext.getContentResolver().openOutputStream(transaction.mOutput)) {
                        out.write(jpeg.toByteArray());
                    }
                }
                EventBus.getDefault().post(new PictureTakenEvent(new ImageContext(jpeg.toByteArray()), null));
            } catch (Exception e) {
                EventBus.getDefault().post(new PictureTakenEvent(null, e));
            }
        });
    }
}
