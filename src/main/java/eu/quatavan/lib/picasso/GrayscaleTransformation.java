/*
 * Makes a grayscale copy of a bitmap for Picasso by drawing it onto a new ARGB_8888 bitmap of the
 * same size through a zero-saturation color filter, then recycling the source.
 */
package eu.quatavan.lib.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Transformation to create a gray scaled version of a given Bitmap. Also recycles the original
 * bitmap.
 */
public class GrayscaleTransformation implements Transformation {

    @Override
    public Bitmap transform(final Bitmap source) {
        final Bitmap bmpGrayScale = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmpGrayScale);
        final ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps every color to its gray luminance while keeping alpha.
        colorMatrix.setSaturation(0);
        final Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(source, 0, 0, paint);
        // Recycling must follow drawBitmap, which still reads the source's pixels; the caller must
        // not reuse the source afterwards.
        source.recycle();

        return bmpGrayScale;
    }

    @Override
    public String key() {
        // The key is constant because the result depends on no settings.
        return "GrayscaleTransformation()";
    }
}
