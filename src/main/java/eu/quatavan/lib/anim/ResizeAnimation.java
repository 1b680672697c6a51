/*
 * Call in order with, toHeight, optionally onEnd, then startAnimation, which samples the starting
 * height. On each frame applyTransformation writes an interpolated height into the view's layout
 * params. Without toHeight the target stays 0, so the view collapses.
 */
package eu.quatavan.lib.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its current height to a target height, over the system's
 * short animation time. Built as ResizeAnimation.with(view).toHeight(h).onEnd(...).startAnimation().
 */
public class ResizeAnimation extends Animation {

    public interface OnEndListener {
        void onEnd(Animation animation);
    }

    private final View mView;
    private int mFromHeight;
    private int mToHeight;

    private ResizeAnimation(View view) {
        mView = view;
        // The duration is in milliseconds, read from the platform's short animation time resource.
        setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    public static ResizeAnimation with(View view) {
        return new ResizeAnimation(view);
    }

    public ResizeAnimation toHeight(int height) {
        mToHeight = height;
        return this;
    }

    public ResizeAnimation onEnd(OnEndListener listener) {
        // This replaces any earlier listener, so only the last onEnd is called.
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return this;
    }

    /**
     * Starts from the height the view has now.
     */
    public void startAnimation() {
        // The start height is read now rather than at construction, so a view not yet laid out
        // starts from 0.
        mFromHeight = mView.getHeight();
        mView.startAnimation(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        // From 100 to 300 at interpolatedTime 0.5 gives 100 + round(200 × 0.5) = 200. A negative
        // difference shrinks the view.
        params.height = mFromHeight + Math.round((mToHeight - mFromHeight) * interpolatedTime);
        // Setting the params again makes the view lay out at the new height.
        mView.setLayoutParams(params);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
