/*
 * Extends the library's floating action menu so that opening and closing it also fades a separate
 * backdrop view in and out. The constructor reads a color and a backdrop view id from styled
 * attributes and builds two integer alpha animators once. `open` and `close` start the matching
 * animator and then delegate to the superclass. The fade runs only when a backdrop view was found
 * and the color is not transparent.
 */
package eu.quatavan.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import eu.quatavan.R;

public class FloatingActionMenu extends com.github.clans.fab.FloatingActionMenu {
    private static final int ANIMATION_DURATION = 300;

    private int mBackgroundColor;
    private View mBackdropView;

    private ValueAnimator mShowBackgroundAnimator;
    private ValueAnimator mHideBackgroundAnimator;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray styleAttr = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionMenu, 0, 0);
        // Index 1 of the styleable is read as a resource id, with -1 meaning unset, so the
        // backdrop stays null. The lookup searches the whole activity window, so the context must
        // be an Activity. If the view is not in the hierarchy yet, the lookup yields null and the
        // dim effect stays off.
        int backdrop = styleAttr.getResourceId(1, -1);
        if (backdrop != -1) {
            mBackdropView = ((Activity) context).findViewById(backdrop);
        }
        // This must be read before `initBackgroundDimAnimation`, which splits this color into the
        // components its listeners capture.
        mBackgroundColor = styleAttr.getColor(0, Color.TRANSPARENT);
        initBackgroundDimAnimation();
        styleAttr.recycle();
    }

    private void initBackgroundDimAnimation() {

        // The configured color's alpha is the dim target, while RGB stay fixed. For example, a
        // color of 0x80000000 animates alpha from 0 to 128 and back over 300 ms with black RGB.
        int maxAlpha = Color.alpha(mBackgroundColor);
        int red = Color.red(mBackgroundColor);
        int green = Color.green(mBackgroundColor);
        int blue = Color.blue(mBackgroundColor);

        mShowBackgroundAnimator = ValueAnimator.ofInt(0, maxAlpha);
        mShowBackgroundAnimator.setDuration(ANIMATION_DURATION);
        mShowBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer alpha = (Integer) valueAnimator.getAnimatedValue();
                // This listener runs only after `start`, which `open` calls only when
                // `isBackgroundEnabled` has confirmed the backdrop is non-null.
                mBackdropView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
        });

        mHideBackgroundAnimator = ValueAnimator.ofInt(maxAlpha, 0);
        mHideBackgroundAnimator.setDuration(ANIMATION_DURATION);
        mHideBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer alpha = (Integer) valueAnimator.getAnimatedValue();
                mBackdropView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
        });
    }

    private boolean isBackgroundEnabled() {
        return mBackdropView != null && mBackgroundColor != Color.TRANSPARENT;
    }

    @Override
    public void open(boolean animate) {
        // The guard keeps repeated `open` calls from restarting the fade on an already open menu.
        // The animator starts before `super.open`, so the fade runs alongside the menu animation.
        if (!isOpened()) {
            if (isBackgroundEnabled()) {
                mShowBackgroundAnimator.start();
            }
            super.open(animate);
        }
    }

    @Override
    public void close(boolean animate) {
        // This mirrors `open`: a menu that is already closed neither fades the backdrop again nor
        // calls `super.close`.
        if (isOpened()) {
            if (isBackgroundEnabled()) {
                mHideBackgroundAnimator.start();
            }
            super.close(animate);
        }
    }
}
