package eu.quatavan.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.text.DecimalFormat;

/**
 * The SDK's number formatting, dialogs and picture helpers.
 */
public class DisplayHelper {

    private static final String TAG = DisplayHelper.class.getCanonicalName();

    private static ProgressDialog mProgressDialog;

    public enum ScaleMode {
        WIDTH,
        HEIGHT
    }

    /**
     * RECTANGLE is a picture as wide as it is high.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        RECTANGLE
    }

    /**
     * At most two decimals and the unit after a space, e.g. 12 and "km" give "12 km", 25.5 and
     * "PLN" give "25.5 PLN".
     */
    public static String formatDecimal(double value, String unit) {
        return new DecimalFormat("0.##").format(value) + " " + unit;
    }

    public static Orientation getOrientation(int width, int height) {
        if (height > width) {
            return Orientation.PORTRAIT;
        }
        return width > height ? Orientation.LANDSCAPE : Orientation.RECTANGLE;
    }

    /**
     * Scales the bitmap so the side the mode names gets the size, keeping its proportions.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size, ScaleMode mode) {
        float scale = (float) size / (mode == ScaleMode.WIDTH ? bitmap.getWidth() : bitmap.getHeight());
        return scaleBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes the file at a power of two below its size that still covers width x height.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap bitmapRotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The largest centred square of the bitmap.
     */
    public static Bitmap cropCenter(Bitmap bitmap) {
        return eu.quatavan.util.DisplayHelper.cropBitmapCenter(bitmap, 1, 0);
    }

    public static Bitmap getCirlceMaskedBitmap(Bitmap bitmap) {
        return eu.quatavan.util.DisplayHelper.getRoundedCornerMaskedBitmap(bitmap,
                Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2);
    }

    /**
     * Only an activity shows a dialog; from any other context (a service) the message is logged.
     */
    public static void showErrorDialog(Context context, String message) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        } else {
            Log.e(TAG, message);
        }
    }

    public static void showProgressDialog(Context context) {
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Proszę czekać ...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
