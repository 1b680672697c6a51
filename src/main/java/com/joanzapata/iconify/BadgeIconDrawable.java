/*
 * Draws an icon through IconDrawable and then overlays a badge: a filled circle with centred text
 * at a corner, the centre or a custom point. Chained setters configure the value, position, text
 * size and circle colour, and each one returns this. Both setValue overloads end in the String
 * one, which stores the text and calls invalidateSelf so the next draw shows it. A null or empty
 * value makes draw paint only the icon.
 */
package com.joanzapata.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.TypedValue;

import eu.quatavan.util.DisplayHelper;

public class BadgeIconDrawable extends IconDrawable {

    private static final int DEFAULT_RADIUS = 12;
    private static final int DEFAULT_TEXT_SIZE = 12;

    /**
     * Counts above this value are shown as "9+" instead of the number.
     */
    public static final int MAX_VALUE = 9;

    private Context mContext;

    private float mRadius;

    private Paint mOvalPaint;
    private TextPaint mTextPaint;

    private String mValue;

    private Position mPosition;
    private Point mCustomPosition;

    public BadgeIconDrawable(Context context, Icon icon) {
        super(context, icon);

        this.mContext = context;

        // Converts 12sp to pixels with the display metrics, so the default text follows the user's
        // font scale.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE, context.getResources().getDisplayMetrics());

        mTextPaint = new TextPaint();
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setUnderlineText(false);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(textSize);

        mOvalPaint = new Paint();
        mOvalPaint.setStyle(Paint.Style.FILL);
        mOvalPaint.setColor(Color.RED);

        // The radius is set only here; badgeSize* methods change the text size, not the circle.
        mRadius = DisplayHelper.dip(DEFAULT_RADIUS);

        // Top-right is the default until badgePosition or badgeCustomPosition is called.
        mPosition = Position.RIGHT_TOP;
    }

    @Override
    public void draw(Canvas canvas) {
        // The icon is painted first so that the badge is drawn over it.
        super.draw(canvas);
        int x = 0;
        int y = 0;

        if (mValue != null && mValue.length() > 0) {
            Rect bounds = new Rect();
            // The measured text height drives both the corner padding and the baseline offset
            // below.
            mTextPaint.getTextBounds(mValue, 0, mValue.length(), bounds);

            //compute padding
            int padding = (int)(bounds.height() / 2.0f);

            // Each corner keeps the circle centre half a text height in from the edges. For
            // example, text 20px high on 48x48 bounds puts RIGHT_TOP at (38, 10). Coordinates are
            // relative to the top-left corner of the bounds.
            switch (mPosition) {
                case RIGHT_TOP:
                    x = getBounds().width() - padding;
                    y = padding;
                    break;
                case RIGHT_BOTTOM:
                    x = getBounds().width() - padding;
                    y = getBounds().height() - padding;
                    break;
                case LEFT_TOP:
                    x = padding;
                    y = padding;
                    break;
                case LEFT_BOTTOM:
                    x = padding;
                    y = getBounds().height() - padding;
                    break;
                case CENTER:
                    x = getBounds().width() / 2;
                    y = getBounds().height() / 2;
                    break;
                case CUSTOM:
                    x = mCustomPosition.x;
                    y = mCustomPosition.y;
                    break;
            }
            // The switch gives coordinates relative to the bounds, so the bounds offset is added
            // to get canvas coordinates.
            float fx = x + getBounds().left;
            float fy = y + getBounds().top;
            float fradius = mRadius;

            canvas.drawCircle(fx, fy, fradius, mOvalPaint);
            // The baseline sits half a text height below the circle centre, which roughly centres
            // the text's visible height on the circle.
            canvas.drawText(mValue, fx, fy + bounds.height() / 2.0f, mTextPaint);
        } //otherwise don't paint anything
    }

    public BadgeIconDrawable badgePosition(Position position) {
        this.mPosition = position;
        return this;
    }

    /**
     * Switches to CUSTOM and stores the point together, because draw reads mCustomPosition only in
     * the CUSTOM case.
     */
    public BadgeIconDrawable badgeCustomPosition(int x, int y) {
        this.mPosition = Position.CUSTOM;
        mCustomPosition = new Point(x, y);
        return this;
    }

    /**
     * Maps a count to badge text, for example 0 or -3 gives null (no badge), 5 gives "5" and 12
     * gives "9+".
     */
    public BadgeIconDrawable setValue(int value) {
        String valueStr = null;
        if (value > MAX_VALUE) {
            valueStr = MAX_VALUE + "+";
        } else if (value > 0) {
            valueStr = String.valueOf(value);
        }

        return setValue(valueStr);
    }

    public BadgeIconDrawable setValue(String value) {
        this.mValue = value;
        this.invalidateSelf();
        return this;
    }

    public BadgeIconDrawable badgeSizeRes(int resId) {
        // getDimensionPixelSize already returns whole pixels, so the float round-trip does not
        // change the value.
        float dimen = mContext.getResources().getDimensionPixelSize(resId);
        return badgeSizePx((int) dimen);
    }

    public BadgeIconDrawable badgeSizeDp(int dp) {
        float dimen = DisplayHelper.dip(dp, mContext);
        return badgeSizePx((int) dimen);
    }

    public BadgeIconDrawable badgeSizePx(int px) {
        mTextPaint.setTextSize(px);
        this.invalidateSelf();
        return this;
    }

    public BadgeIconDrawable badgeColorRes(int resId) {
        mOvalPaint.setColor(mContext.getResources().getColor(resId));
        return this;
    }

    /////////////////////////////////////////
    // Cover methods to return BadgeIconDrawable
    /////////////////////////////////////////

    @Override
    public BadgeIconDrawable color(int color) {
        // The cast succeeds only if the superclass method returns this same drawable, and it lets
        // badge setters follow in a chain.
        return (BadgeIconDrawable) super.color(color);
    }

    @Override
    public BadgeIconDrawable colorRes(int resId) {
        return (BadgeIconDrawable) super.colorRes(resId);
    }

    @Override
    public BadgeIconDrawable actionBarSize() {
        return (BadgeIconDrawable) super.actionBarSize();
    }

    @Override
    public BadgeIconDrawable sizeDp(int dp) {
        return (BadgeIconDrawable) super.sizeDp(dp);
    }

    @Override
    public BadgeIconDrawable sizePx(int px) {
        return (BadgeIconDrawable) super.sizePx(px);
    }

    @Override
    public BadgeIconDrawable sizeRes(int resId) {
        return (BadgeIconDrawable) super.sizeRes(resId);
    }

    /**
     * CUSTOM is normally set through badgeCustomPosition, which also supplies the point draw
     * needs.
     */
    public static enum Position {CENTER, LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM, CUSTOM}
}
