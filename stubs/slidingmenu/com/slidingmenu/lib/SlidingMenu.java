/*
 * Stand-in for com.slidingmenu.lib.SlidingMenu (the SlidingMenu library), which no registry serves.
 * Written from the project's callers (model/SlidingMenuManager and the activities that toggle it).
 * attachToActivity moves the window's content into this view (child 0, drawn on top). The menu
 * (left) and the secondary menu (right) lie under it and are shown by sliding the content aside,
 * so that the behind offset of it stays in view. While the content slides, the menu fades in by the
 * fade degree and the shadow is drawn along the content's edge. With touch mode 0 a sideways drag
 * that starts near an edge of the content opens a menu; a tap on the slid-aside content closes it.
 */
package com.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    /**
     * Slide style: the whole window, action bar included, slides.
     */
    public static final int SLIDING_WINDOW = 0;

    private static final int NONE = -1;
    private static final int TOUCHMODE_MARGIN = 0;
    private static final int TOUCHMODE_FULLSCREEN = 1;
    private static final int TOUCH_MARGIN_DP = 48;
    private static final int SLIDE_DURATION = 250;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout mAbove;
    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final int mTouchSlop;
    private int mMode = LEFT;
    private int mShowing = NONE;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private float mFadeDegree;
    private OnOpenListener mOnOpenListener;
    private ValueAnimator mAnimator;
    private float mDownX;
    private boolean mCloseOnUp;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mAbove = new FrameLayout(context);
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        addView(mAbove);
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        mMenu.setVisibility(INVISIBLE);
        mSecondaryMenu.setVisibility(INVISIBLE);
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * @param slideStyle SLIDING_WINDOW, the only style
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The slideStyle argument is never read, so the whole window always slides; the library
        // also takes SLIDING_CONTENT, which moves only the activity's content view.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        mAbove.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        mAbove.addView(content);
        decor.addView(this);
    }

    public void setMenu(int layoutResId) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mMenu);
    }

    public void setSecondaryMenu(int layoutResId) {
        mSecondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        // Any value is kept, where the library throws IllegalStateException for one that is not a
        // touch mode; here a value other than 0 or 1 stops every drag from opening a menu.
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffsetRes(int dimenResId) {
        mBehindOffset = getResources().getDimensionPixelSize(dimenResId);
        requestLayout();
    }

    public void setShadowWidthRes(int dimenResId) {
        mShadowWidth = getResources().getDimensionPixelSize(dimenResId);
        invalidate();
    }

    public void setShadowDrawable(int drawableResId) {
        mShadowDrawable = getResources().getDrawable(drawableResId);
        invalidate();
    }

    public void setFadeDegree(float fadeDegree) {
        // Kept without the library's check, which throws IllegalStateException for a degree
        // outside 0 to 1.
        mFadeDegree = fadeDegree;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOnOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return mShowing != NONE;
    }

    public void toggle() {
        toggle(true);
    }

    /**
     * Opens the menu (the secondary one in RIGHT mode), or closes the menu that is showing.
     */
    public void toggle(boolean animate) {
        slideTo(isMenuShowing() ? NONE : mMode == RIGHT ? RIGHT : LEFT, animate);
    }

    private void slideTo(int side, boolean animate) {
        boolean opening = mShowing == NONE && side != NONE;
        mShowing = side;
        if (mAnimator != null) mAnimator.cancel();
        float target = offsetFor(side, getWidth());
        if (animate) {
            mAnimator = ValueAnimator.ofFloat(mAbove.getTranslationX(), target);
            mAnimator.setDuration(SLIDE_DURATION);
            mAnimator.addUpdateListener(animator -> moveContent((float) animator.getAnimatedValue()));
            mAnimator.start();
        } else {
            moveContent(target);
        }
        if (opening && mOnOpenListener != null) mOnOpenListener.onOpen();
    }

    private float offsetFor(int side, int width) {
        int menuWidth = width - mBehindOffset;
        return side == LEFT ? menuWidth : side == RIGHT ? -menuWidth : 0;
    }

    private void moveContent(float x) {
        mAbove.setTranslationX(x);
        mMenu.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
        mSecondaryMenu.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
        // The menus fade through their own alpha, where the library draws a black overlay over the
        // menu instead; for a degree of 0.4, half-way open gives alpha 1 - 0.4 * 0.5 = 0.8.
        float alpha = 1 - mFadeDegree * (1 - Math.abs(x) / Math.max(1, getWidth() - mBehindOffset));
        mMenu.setAlpha(alpha);
        mSecondaryMenu.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        mMenu.getLayoutParams().width = menuWidth;
        mSecondaryMenu.getLayoutParams().width = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        moveContent(offsetFor(mShowing, w));
    }

    /**
     * The content, child 0, is drawn last, over the menus.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return childCount - 1 - i;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float x = mAbove.getTranslationX();
        if (mShadowDrawable != null && x != 0) {
            int edge = (int) (x > 0 ? x : getWidth() + x);
            if (x > 0) mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
            else mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onTouch(ev);
        return true;
    }

    /**
     * @return whether this view takes over the gesture
     */
    private boolean onTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                // Any touch starting on the slid-aside content closes the menu on release, even a
                // drag; the library instead lets that content be dragged back.
                mCloseOnUp = isMenuShowing() && isOnContent(mDownX);
                return mCloseOnUp;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                int side = dx > 0 ? LEFT : RIGHT;
                if (!isMenuShowing() && Math.abs(dx) > mTouchSlop && mayDragFrom(mDownX) && (mMode == side || mMode == LEFT_RIGHT)) {
                    // The menu then slides open by itself, where in the library the content
                    // follows the finger.
                    slideTo(side, true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (mCloseOnUp) {
                    mCloseOnUp = false;
                    slideTo(NONE, true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean isOnContent(float x) {
        float left = mAbove.getTranslationX();
        return x >= left && x <= left + getWidth();
    }

    private boolean mayDragFrom(float x) {
        int margin = (int) (TOUCH_MARGIN_DP * getResources().getDisplayMetrics().density);
        return mTouchModeAbove == TOUCHMODE_FULLSCREEN
                || mTouchModeAbove == TOUCHMODE_MARGIN && (x < margin || x > getWidth() - margin);
    }
}
