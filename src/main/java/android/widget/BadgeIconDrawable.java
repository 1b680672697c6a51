/*
 * Draws an icon through the base IconDrawable and then, when a badge value is set, paints a filled
 * red circle with centred white text on top of it. Builder-style methods set the value, position,
 * text size and circle colour, and each returns the drawable so calls can be chained. draw reads
 * all badge state at paint time. setValue and the size setters request a redraw with
 * invalidateSelf.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.TypedValue;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.util.DisplayHelper;

/**
 * Icon drawable that draws a round badge with a short value on top of the icon.
 */
public class BadgeIconDrawable extends IconDrawable {

    private Context mContext;
    private TextPaint mTextPaint;
    private Paint mOvalPaint;
    /**
     * Badge text; when this is null or empty, no badge is drawn. setValue(int) gives null for zero
     * or negative counts.
     */
    private String mValue;
    private static final int DEFAULT_RADIUS = 12;
    private static final int DEFAULT_TEXT_SIZE = 12;
    /**
     * Circle radius, set once from DEFAULT_RADIUS through DisplayHelper.dip. The badge size
     * methods change only the text size, not this.
     */
    private float mRadius;
    private Position mPosition;
    /**
     * Preset anchors for the badge centre, measured inside the drawable's bounds; CUSTOM takes the
     * point stored by badgeCustomPosition.
     */
    public enum Position {
        CENTER,
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM,
        CUSTOM;
    }
    
    /**
     * Read only when mPosition is CUSTOM and null until badgeCustomPosition runs, so CUSTOM needs
     * that call first.
     */
    private Point mCustomPosition;

    /**
     * Creates a new BadgeIconDrawable from a Context and an IconValue.
     */
    public BadgeIconDrawable(Context context, Iconify.IconValue icon) {
        super(context, icon);
        mContext = context;
        // Default badge text size of 12 sp, converted to pixels with the display metrics.
        final float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE, mContext.getResources().getDisplayMetrics());

        mTextPaint = new TextPaint();
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setUnderlineText(false);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(size);

        mOvalPaint = new Paint();
        mOvalPaint.setStyle(Paint.Style.FILL);
        mOvalPaint.setColor(Color.RED);

        mRadius = DisplayHelper.dip(DEFAULT_RADIUS);
        mPosition = Position.RIGHT_TOP;
    }

    @Override
    public void draw(Canvas canvas) {
        // The icon is drawn first so that the circle and text paint over it.
        super.draw(canvas);
        if (mValue != null && mValue.length() > 0) {
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(mValue, 0, mValue.length(), bounds);
            int x = 0;
            int y = 0;
            // Corner positions are inset by half the measured text height. For example, text 16 px
            // high gives padding 8, so RIGHT_TOP in bounds 48 px wide puts the centre at (40, 8)
            // before the bounds offset is added.
            float padding = bounds.height() / 2f;
            switch (mPosition) {
                case CENTER:
                    x = getBounds().width() / 2;
                    y = getBounds().height() / 2;
                    break;
                case LEFT_BOTTOM:
                    x = (int) padding;
                    y = getBounds().height() - (int) padding;
                    break;
                case LEFT_TOP:
                    x = (int) padding;
                    y = (int) padding;
                    break;
                case RIGHT_TOP:
                    x = getBounds().width() - (int) padding;
                    y = (int) padding;
                    break;
                case RIGHT_BOTTOM:
                    x = getBounds().width() - (int) padding;
                    y = getBounds().height() - (int) padding;
                    break;
                case CUSTOM :
                    x = mCustomPosition.x;
                    y = mCustomPosition.y;
                    break;
            }
            // The switch works relative to the bounds; adding left and top moves the centre into
            // canvas coordinates.
            x += getBounds().left;
            y += getBounds().top;
            canvas.drawCircle(x, y, mRadius, mOvalPaint);
            // The text is centre-aligned horizontally, and lowering the baseline by half the text
            // height puts the glyphs roughly centred on y.
            canvas.drawText(mValue, x, y + bounds.height() / 2f, mTextPaint);
        }
    }

    public BadgeIconDrawable badgePosition(Position pos) {
        mPosition = pos;
        return this;
    }
    /**
     * The point is the badge centre, relative to the top-left corner of the bounds like the preset
     * positions.
     */
    public BadgeIconDrawable badgeCustomPosition(int x,int y) {
        mPosition = Position.CUSTOM;
        mCustomPosition = new Point(x, y);
        return this;
    }

    /**
     * Counts above 9 show as 9+, counts from 1 to 9 as the digit, and zero or below clear the
     * badge; for example, 12 gives 9+ and 0 gives null.
     */
    public BadgeIconDrawable setValue(int val) {
        String stringValue;
        if (val > 9) {
            stringValue = "9+";
        } else if (val > 0) {
            stringValue = String.valueOf(val);
        } else {
            stringValue = null;
        }
        return setValue(stringValue);
    }

    public BadgeIconDrawable setValue(String val) {
        mValue = val;
        invalidateSelf();
        return this;
    }

    public BadgeIconDrawable badgeSizeRes(int resId) {
        return badgeSizePx(mContext.getResources().getDimensionPixelSize(resId));
    }

    public BadgeIconDrawable badgeSizeDp(int sizeDp) {
        return badgeSizePx((int) DisplayHelper.dip(sizeDp, mContext));
    }

    /**
     * Sets only the text size in pixels; the circle radius stays the same.
     */
    public BadgeIconDrawable badgeSizePx(int sizePx) {
        mTextPaint.setTextSize(sizePx);
        invalidateSelf();
        return this;
    }

    public BadgeIconDrawable badgeColorRes(int colorId) {
        mOvalPaint.setColor(mContext.getResources().getColor(colorId));
        return this;
    }

    /**
     * These overrides cast the base builder's result so that chained calls keep the badge methods;
     * each cast succeeds only if the base method returns a BadgeIconDrawable.
     */
    @Override
    public BadgeIconDrawable color(int color) {
        return (BadgeIconDrawable) super.color(color);
    }

    @Override
    public BadgeIconDrawable colorRes(int colorResId) {
        return (BadgeIconDrawable) super.colorRes(colorResId);
    }

    @Override
    public BadgeIconDrawable actionBarSize() {
        return (BadgeIconDrawable) super.actionBarSize();
    }

    @Override
    public BadgeIconDrawable sizeDp(int sizeDp) {
        return (BadgeIconDrawable) super.sizeDp(sizeDp);
    }

    @Override
    public BadgeIconDrawable sizePx(int sizePx) {
        return (BadgeIconDrawable) super.sizePx(sizePx);
    }

    @Override
    public BadgeIconDrawable sizeRes(int sizeResId) {
        return (BadgeIconDrawable) super.sizeRes(sizeResId);
    }
}
