/*
 * Shows a pill-shaped text bubble that grows in width from nothing, stays for a set time and
 * shrinks away again. show schedules an expand on a main-thread handler, depending on the current
 * state. expand and collapse run width animations whose listeners move the state through
 * EXPANDING, EXPANDED, COLLAPSING and COLLAPSED, and the end of an expand schedules the collapse.
 * onDraw paints the rounded background and draws the text only in the two steady states. The
 * caller's listener hears when an expand starts and when a collapse ends.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class FloatingActionButtonToast extends TextView {
    private static final String TAG = FloatingActionButtonToast.class.getCanonicalName();
    private static final int COLOR_BG = 0xcc000000; // semi transparent black
    private static final int COLOR_TEXT = 0xffffffff; // white

    private int mDelay = 0; // delay before showing in msec
    private int mDuration = 8000; // duration to show in msec
    private Paint mPaint;
    /**
     * Length in milliseconds of the latest expand or collapse; show uses it to wait out a running
     * collapse.
     */
    private int mAnimDuration;
    /**
     * The caller's listener from show; it receives only the expand start and the collapse end.
     */
    private Animation.AnimationListener mAnimationListener;

    private State mState = State.COLLAPSED;

    public FloatingActionButtonToast(Context context) {
        super(context);
        init();
    }

    public FloatingActionButtonToast(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingActionButtonToast(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void expand() {
        // Measures at most the parent's width so the text wraps to fit; without a sized parent the
        // width is unbounded.
        final int parentWidth = getParent() instanceof View ? ((View) getParent()).getWidth() : 0;
        measure(parentWidth > 0
                        ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetWidth = getMeasuredWidth();
        // The duration is one millisecond per dp of target width: 300 px at density 2.0 gives 150
        // ms.
        mAnimDuration = (int) (targetWidth / getContext().getResources()
                .getDisplayMetrics().density);
        // Starts 1 px wide and visible, so the animation grows it from almost nothing.
        getLayoutParams().width = 1;
        setVisibility(View.VISIBLE);
        requestLayout();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Before the end the width is a fraction of the measured width, 75 px at halfway
                // for a 150 px target. At the end it switches to WRAP_CONTENT so later text
                // changes can resize it.
                getLayoutParams().width = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetWidth * interpolatedTime);
                requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(mAnimDuration);
        a.setAnimationListener(mExpandListener);
        startAnimation(a);
    }


    public void collapse() {
        // Shrinks from the width of the last measure pass, using the same one-ms-per-dp duration.
        final int initialWidth = getMeasuredWidth();
        mAnimDuration = (int) (initialWidth / getContext().getResources()
                .getDisplayMetrics().density);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // At the end the view is hidden, not set to 0 width. The width keeps its last
                    // interpolated value until the next expand sets it to 1.
                    setVisibility(View.GONE);
                } else {
                    getLayoutParams().width = (int) (initialWidth * (1 - interpolatedTime));
                    requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(mAnimDuration);
        a.setAnimationListener(mCollapseListener);
        startAnimation(a);
    }

    public void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(COLOR_BG);

        setTextColor(COLOR_TEXT);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // Posted rather than done at once, because layout params are assigned when the view is
        // added to a parent, after the constructor. In the layout editor the view stays visible.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isInEditMode()) {
                    setVisibility(View.GONE);
                    getLayoutParams().width = 1;
                    requestLayout();
                }
            }
        }, 1);
    }

    /**
     * Declared below init but initialized before any constructor body runs, so init can already
     * post to it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared Runnables, so pending expand or collapse posts can be cancelled with removeCallbacks.
     */
    Runnable mCollapse = new Runnable() {
        @Override
        public void run() {
            collapse();
        }
    };

    Runnable mExpand = new Runnable() {
        @Override
        public void run() {
            expand();
        }
    };

    Animation.AnimationListener mCollapseListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            changeState(State.COLLAPSING);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            changeState(State.COLLAPSED);
            if (mAnimationListener != null) {
                mAnimationListener.onAnimationEnd(animation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    Animation.AnimationListener mExpandListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            changeState(State.EXPANDING);
            if (mAnimationListener != null) {
                mAnimationListener.onAnimationStart(animation);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            changeState(State.EXPANDED);
            // The display time counts from the end of the slide-in.
            mHandler.postDelayed(mCollapse, mDuration);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Sets the delay in milliseconds before showing the toast
     *
     * @param msec delay
     * @return returns the view for builder style.
     */
    public FloatingActionButtonToast setDelay(int msec) {
        mDelay = msec;
        return this;
    }

    /**
     * Sets the duration in milliseconds for the toast to show
     *
     * @param msec duration (not including slide animation time)
     * @return returns the view for builder style.
     */
    public FloatingActionButtonToast setDuration(int msec) {
        mDuration = msec;
        return this;
    }

    /**
     * shows the toast after a "slide" animation
     */
    public void show(Animation.AnimationListener a) {
        Log.d(TAG, "show: listener=" + a);
        mAnimationListener = a;
        // EXPANDING has no case. An expand in progress still schedules its own collapse, and only
        // the listener is replaced.
        switch (mState) {
            case EXPANDED:
                // Restarts the display timer, so a repeated show keeps the bubble up for a full
                // duration again.
                mHandler.removeCallbacks(mCollapse);
                mHandler.postDelayed(mCollapse, mDuration);
                break;
            case COLLAPSING:
                mHandler.removeCallbacks(mExpand);
                // Waits at least as long as the running collapse before expanding again.
                mHandler.postDelayed(mExpand, Math.max(mDelay, mAnimDuration));
                break;
            case COLLAPSED:
                mHandler.removeCallbacks(mExpand);
                mHandler.postDelayed(mExpand, mDelay);
                break;
        }
    }

    /**
     * returns {@code true} if the toast is not fully collapsed
     */
    public boolean isShowing() {
        // Also true while expanding or collapsing.
        return mState != State.COLLAPSED;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF rect = new RectF(0f, 0f, getWidth(), getHeight());
        // corner radius is half of height
        int radius = (int) (rect.height() / 2f);

        drawRoundRect(canvas, mPaint, rect, radius);

        // Text is skipped while the width changes, so it is not drawn clipped inside the moving
        // bubble.
        if (mState == State.COLLAPSED || mState == State.EXPANDED) {
            super.onDraw(canvas);
        }
    }

    /**
     * Only the left corners are curved, each by a quadratic curve through the corner point; the
     * right side stays square.
     */
    private void drawRoundRect(Canvas canvas, Paint paint, RectF r, int rx) {
        Path p = new Path();
        p.moveTo(r.left, r.top);
        p.lineTo(r.right, r.top);
        p.lineTo(r.right, r.bottom);
        p.lineTo(r.left + rx, r.bottom);
        p.quadTo(r.left, r.bottom, r.left, r.bottom - rx);
        p.lineTo(r.left, r.top + rx);
        p.quadTo(r.left, r.top, r.left + rx, r.top);

        canvas.drawPath(p, paint);
    }

    private void changeState(State state) {
        Log.d(TAG, "changeState: state=" + state.name());
        mState = state;
    }

    public enum State {
        EXPANDING,
        EXPANDED,
        COLLAPSING,
        COLLAPSED
    }
}
