package eu.quatavan.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen sizes, dp conversion and bitmap helpers.
 */
public class DisplayHelper {

    private DisplayHelper() {
    }

    /**
     * dp to whole pixels with the screen density, rounded, e.g. 10 dp at density 3 gives 30 px.
     */
    public static int dip(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * dp to pixels with the density of the given context, not rounded.
     */
    public static float dip(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Screen width (x) and height (y) in pixels.
     */
    public static Point getScreenDimensions() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, so it fits in maxWidth x maxHeight. A
     * bitmap that already fits is returned as it is.
     */
    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Cuts the centre of the bitmap with the given width / height ratio, leaving margin pixels
     * on the limiting sides, as the camera overlay frames it: a portrait bitmap is limited by its
     * width and a landscape one by its height. Ratio 1 and margin 0 give the largest centred
     * square.
     */
    public static Bitmap cropBitmapCenter(Bitmap bitmap, float ratio, int margin) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int width;
        int height;
        if (bitmapWidth < bitmapHeight) {
            width = bitmapWidth - margin * 2;
            height = (int) (width / ratio);
        } else {
            height = bitmapHeight - margin * 2;
            width = (int) (height * ratio);
        }
        // The frame never reaches past the bitmap, whatever the ratio.
        if (width > bitmapWidth) {
            width = bitmapWidth;
            height = (int) (width / ratio);
        }
        if (height > bitmapHeight) {
            height = bitmapHeight;
            width = (int) (height * ratio);
        }
        width = Math.max(1, width);
        height = Math.max(1, height);

        return Bitmap.createBitmap(bitmap, (bitmapWidth - width) / 2, (bitmapHeight - height) / 2, width, height);
    }

    /**
     * A copy of the bitmap with its corners rounded by radius pixels and transparent outside.
     * Half the shorter side as radius on a square gives a circle.
     */
    public static Bitmap getRoundedCornerMaskedBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
