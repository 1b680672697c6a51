/*
 * Draws one icon glyph in its font's typeface, scaled to the height of the drawable's bounds and
 * centred in them. Both constructors end in init, which builds the paint; the key constructor
 * throws IllegalArgumentException when Iconify finds no icon. color and colorRes update both the
 * superclass and this paint, because draw uses only this paint. toBitmap renders any IconDrawable
 * into an ARGB_8888 bitmap at its intrinsic size.
 */
package com.joanzapata.iconify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class BitmapIconDrawable extends IconDrawable {

    private Context mContext;
    private Icon mIcon;
    private Paint mPaint;

    public BitmapIconDrawable(Context context, String key) {
        super(context, key);
        Icon icon = Iconify.findIconForKey(key);
        if (icon == null) throw new IllegalArgumentException("No icon with that key \"" + key + "\".");
        init(context, icon);
    }

    public BitmapIconDrawable(Context context, Icon icon) {
        super(context, icon);
        init(context, icon);
    }

    private void init(Context context, Icon icon) {
        this.mContext = context;
        this.mIcon = icon;
        this.mPaint = new TextPaint();
        // The typeface comes from the font that holds this icon, so the character maps to the
        // right glyph.
        mPaint.setTypeface(Iconify.findTypefaceOf(mIcon).getTypeface(mContext));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setUnderlineText(false);
        mPaint.setAntiAlias(true);
    }

    @Override public IconDrawable color(int color) {
        super.color(color);
        // invalidateSelf makes the new colour show on the next draw.
        mPaint.setColor(color); invalidateSelf();
        return this;
    }

    @Override public IconDrawable colorRes(int resId) {
        super.colorRes(resId);
        mPaint.setColor(mContext.getResources().getColor(resId));
        invalidateSelf();
        return this;
    }

    @Override public void draw(Canvas canvas) {
        final Rect b = getBounds();

        final int h = b.height();
        // The text size is reset from the bounds on every draw, so the glyph tracks bounds
        // changes.
        mPaint.setTextSize(h);

        Rect textBounds = new Rect();
        String iconText = String.valueOf(mIcon.character());
        mPaint.getTextBounds(iconText, 0, 1, textBounds);

        // Baseline that centers the glyph vertically within the bounds
        int textHeight = textBounds.height();
        // For example h=48, glyph height 40 and bounds bottom 4 give a baseline at 4+40-4=40, so
        // the glyph spans y 4 to 44, with equal 4px margins.
        final float center = (h - textHeight) / 2.0f + textHeight - textBounds.bottom;
        canvas.drawText(iconText, b.exactCenterX(), b.top + center, mPaint);
    }

    /**
     * Creates a bitmap instance from given Icondrawable.
     */
    public static Bitmap toBitmap(IconDrawable iconDrawable) {
        Drawable d = iconDrawable.getCurrent();
        // createBitmap throws IllegalArgumentException if either intrinsic dimension is zero or
        // negative.
        Bitmap bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(),
                iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.draw(canvas);

        return bitmap;
    }

}
