package eu.quatavan.lib.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Draw a Bitmap in form of a circle. Assumes that the picture is already scaled to the size of the
 * circle (radius).<br> Contains also an extended version {@link RoundedStrokeTransformation} that
 * can add a border to the circle.
 *
 * @see RoundedStrokeTransformation
 */
public class RoundedTransformation implements Transformation {

    /**
     * Radius of the circle
     */
    protected int mRadius;

    /**
     * Space around the circle in which the background is still visible
     */
    protected int mMargin;

    /**
     * Draw the bitmap in a circle shape with a specified radius and margin.
     *
     * @param radius Radius of the circle
     * @param margin Space around the circle
     */
    public RoundedTransformation(final int radius, final int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    /**
     * Draw the bitmap in a circle with a radius of half the bitmap's larger side. No margin.
     */
    public RoundedTransformation() {
        // -1 means the radius is taken from each bitmap passed to transform.
        mRadius = -1;
        mMargin = 0;
    }

    @Override
    public Bitmap transform(final Bitmap source) {

        // default radius: half of the larger side
        // The radius is computed per bitmap and not stored, so key() keeps reporting -1. For
        // example, a bitmap of 200x100 gets a radius of 100.
        final int radius = mRadius == -1
                ? Math.max(source.getWidth(), source.getHeight()) / 2 : mRadius;

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLAMP repeats the edge pixels beyond the bitmap. The output has the same size, so the
        // shader maps the source 1:1.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap
                .Config.ARGB_8888);
        // ARGB_8888 starts transparent, so everything outside the circle stays clear. For example,
        // radius 50 and margin 5 give a drawn radius of 45.
        final Canvas canvas = new Canvas(output);
        // margin stays transparent
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, radius - mMargin, paint);
        // Only the source is recycled. Recycling the returned bitmap would make it unusable.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + mRadius + ", margin=" + mMargin + ")";
    }
}
