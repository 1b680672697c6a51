/*
 * Stand-in for net.steamcrafted.loadtoast.MaterialProgressDrawable, which no registry serves. A
 * plain Drawable spinner with the members widget/DropdownLoadingToast calls: a round background and
 * an arc between the start and end trim that turns while started.
 */
package net.steamcrafted.loadtoast;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class MaterialProgressDrawable extends Drawable implements Animatable {

    private static final long TURN_DURATION_MS = 1332;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);

    private int mArcColor;
    private int mBackgroundColor;
    private int mAlpha = 255;
    private float mStartTrim;
    private float mEndTrim;
    private float mRotation;
    private float mTurn;
    private double mWidth;
    private double mHeight;
    private double mCenterRadius;

    /**
     * The drawable redraws through its own callback, so the parent view is not used.
     */
    public MaterialProgressDrawable(Context context, View parent) {
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.SQUARE);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mAnimator.setDuration(TURN_DURATION_MS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mTurn = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
    }

    /**
     * Sizes are in pixels. No arrow is drawn, so the arrow sizes are not used.
     */
    public void setSizeParameters(double progressCircleWidth, double progressCircleHeight,
                                  double centerRadius, double strokeWidth,
                                  float arrowWidth, float arrowHeight) {
        mWidth = progressCircleWidth;
        mHeight = progressCircleHeight;
        mCenterRadius = centerRadius;
        mArcPaint.setStrokeWidth((float) strokeWidth);
        invalidateSelf();
    }

    /**
     * Start and end of the arc, as fractions of a full circle.
     */
    public void setStartEndTrim(float startAngle, float endAngle) {
        mStartTrim = startAngle;
        mEndTrim = endAngle;
        invalidateSelf();
    }

    /**
     * Extra rotation of the arc, as a fraction of a full circle.
     */
    public void setProgressRotation(float rotation) {
        mRotation = rotation;
        invalidateSelf();
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidateSelf();
    }

    /**
     * The arc takes the first color.
     */
    public void setColorSchemeColors(int... colors) {
        mArcColor = colors[0];
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) mHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        float radius = (float) mCenterRadius;
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setAlpha(Color.alpha(mBackgroundColor) * mAlpha / 255);
        mArcPaint.setColor(mArcColor);
        mArcPaint.setAlpha(Color.alpha(mArcColor) * mAlpha / 255);
        canvas.drawCircle(cx, cy, Math.min(getBounds().width(), getBounds().height()) / 2f, mBackgroundPaint);
        mArcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float startAngle = (mStartTrim + mRotation + mTurn) * 360f;
        float sweepAngle = (mEndTrim - mStartTrim) * 360f;
        canvas.drawArc(mArcBounds, startAngle, sweepAngle, false, mArcPaint);
    }

    /**
     * The alpha scales the colors' own alpha, for the arc and the background alike.
     */
    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mArcPaint.setColorFilter(colorFilter);
        mBackgroundPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        mAnimator.start();
    }

    @Override
    public void stop() {
        mAnimator.cancel();
        mTurn = 0f;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mAnimator.isRunning();
    }
}
