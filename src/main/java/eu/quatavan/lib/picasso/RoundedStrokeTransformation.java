package eu.quatavan.lib.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draw a Bitmap in form of a circle with a border. Assumes that the picture is already
 * scaled to the size of the circle (Radius)<br> This is an extended helper convert class for {@link
 * RoundedTransformation}
 *
 * @see RoundedTransformation
 */
public class RoundedStrokeTransformation extends RoundedTransformation {

    /**
     * Width of the border in pixel.
     */
    protected int mStrokeWidth;

    /**
     * Color of the drawn border
     */
    protected int mStrokeColor;

    /**
     * Create the convert with a given radius, a margin and a border.
     *
     * @param radius      radius Radius of the circle
     * @param margin      margin Space around the circle
     * @param strokeWidth Width of the border (in px)
     * @param strokeColor Color of the border
     */
    public RoundedStrokeTransformation(final int radius, final int margin, final int strokeWidth,
                                       final int strokeColor) {
        super(radius, margin);
        mStrokeWidth = strokeWidth;
        mStrokeColor = strokeColor;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        // The result has the same size as the source, and the source is recycled inside this call.
        final Bitmap bitmap = super.transform(source);

        final Canvas c = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setColor(mStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(mStrokeWidth);
        // A stroke is centered on its circle. For example, radius 50 and stroke 4 draw the circle
        // at 46, so the ring covers 44 to 48. The margin is not subtracted here.
        c.drawCircle(source.getWidth() / 2, source.getHeight() / 2, mRadius - mStrokeWidth, paint);

        return bitmap;
    }

    @Override
    public String key() {
        // The key wraps the inner key and adds the stroke values, so borders of a different width
        // or color get their own cache entries.
        return "rounded-stroke(inner " + super.key() + ", mStrokeWidth=" + mStrokeWidth + ", " +
                "mStrokeColor=" + mStrokeColor + ")";
    }

}
