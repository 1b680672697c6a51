/*
 * Static helpers for Android views. They cover running code after layout, enabling or disabling
 * whole subtrees, finding a parent by id, setting margins, padding and size (with dp conversion),
 * drawing rating stars with Iconify drawables, swapping a view for a progress bar and animating
 * text changes. showProgressBarForView and hideProgressBarForView work as a pair through the
 * view's tag, which holds the inserted ProgressBar between the two calls. switchText chains two
 * animators built by createTextColorAnimation, fading out, changing the text, then fading back in.
 */
package eu.quatavan.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Property;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.IconTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewHelper
{
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Runs runAfterDone once, after the next global layout of the view's tree. The listener
     * removes itself before running the task, so later layouts do not run it again.
     */
    @SuppressWarnings("deprecation")
    public static void addOnGlobalLayoutListener(final View viewToWaitFor, final Runnable runAfterDone)
    {
        final View view = viewToWaitFor;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // gets called once after layout has been done; the listener removes itself
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    // The removal method was renamed in Jelly Bean, so older versions need the
                    // deprecated spelling.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                runAfterDone.run();
            }
        });
    }

    /**
     * Walks the subtree depth-first and sets every descendant. The viewGroup passed in is not
     * itself changed.
     */
    public static void setEnabledHierarchy(boolean enabled, ViewGroup viewGroup)
    {
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup)
            {
                setEnabledHierarchy(enabled, (ViewGroup) view);
            }
        }
    }

    public static void disableHierarchy(ViewGroup viewGroup)
    {
        setEnabledHierarchy(false, viewGroup);
    }

    public static void enableHierarchy(ViewGroup viewGroup)
    {
        setEnabledHierarchy(true, viewGroup);
    }

    @SuppressWarnings("ConstantConditions")
    public static View closest(int resId, View view)
    {
        do
        {
            try
            {
                view = (View) view.getParent();
                if (view != null && view.getId() == resId)
                    return view;
            }
            catch (ClassCastException e)
            {
                view = null;
            }
        }
        while (view != null);
        throw new IllegalStateException("Parent cannot be found");
    }

    /**
     * setBackground exists only from Jelly Bean, so older versions use the deprecated
     * setBackgroundDrawable.
     */
    public static void setBackground(View view, Drawable drawable)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(drawable);
        }
        else
        {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void fillRatingStar(View view, boolean isFilled)
    {
        // The filled and outline stars use the same colour; only the glyph differs.
        IconDrawable iconDrawable = new IconDrawable(view.getContext(), FontAwesomeIcons.fa_star).colorRes(R.color.star_filled);
        IconDrawable iconDrawableEmpty = new IconDrawable(view.getContext(), FontAwesomeIcons.fa_star_o).colorRes(R.color.star_filled);

        setBackground(view, isFilled ? iconDrawable : iconDrawableEmpty);
    }

    /**
     * Inserts a small ProgressBar right after the view in its parent, with the same layout params,
     * then hides the view with GONE. The bar is stored in the view's tag for
     * hideProgressBarForView. The view must have a ViewGroup parent.
     */
    public static void showProgressBarForView(View view)
    {
        if (view != null)
        {
            ProgressBar progressBar = new ProgressBar(view.getContext(), null, android.R.attr.progressBarStyleSmall);

            // The bar's id is derived from the view's id. For example, NO_ID (-1) gives -1 %
            // 0xFFFFFF = -1 in Java, so the id is 0xFF5677; an id of 100 gives 100 + 0xFF5678.
            progressBar.setId((view.getId() % (0xFFFFFF)) + 0xFF5678);
            progressBar.setLayoutParams(view.getLayoutParams());
            int viewIndex = ((ViewGroup) view.getParent()).indexOfChild(view);
            ((ViewGroup) view.getParent()).addView(progressBar, viewIndex + 1);
            view.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            view.setTag(progressBar);
        }
    }

    /**
     * Removes the ProgressBar stored in the tag, shows the view again and clears the tag. Any
     * exception, such as a tag of another type, is swallowed, and the view is then left as it was.
     */
    public static void hideProgressBarForView(View view)
    {
        if (view != null && view.getTag() != null)
        {
            try
            {
                ProgressBar progressBar = (ProgressBar) (view.getTag());
                ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                view.setVisibility(View.VISIBLE);
                view.setTag(null);
            }
            catch (Exception e) { }
        }
    }

    /**
     * Reverses the children in place. For example, A, B, C becomes C, B, A. Each view keeps its
     * own layout params through the remove and re-add.
     */
    public static void switchChildrenOrder(ViewGroup parent)
    {
        ArrayList<View> views = new ArrayList<>();
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++)
            views.add(parent.getChildAt(i));

        parent.removeAllViews();

        for (int i = count - 1; i >= 0; i--)
            parent.addView(views.get(i));
    }

    /**
     * A null argument leaves that margin unchanged. If the layout params are null or not
     * MarginLayoutParams, nothing is changed.
     */
    public static void setViewMargin(View view, Integer leftMargin, Integer topMargin, Integer rightMargin, Integer bottomMargin)
    {
        ViewGroup.MarginLayoutParams sideMargings = null;
        try
        {
            sideMargings = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        }
        catch (ClassCastException e) { }

        if (sideMargings != null)
        {
            if (leftMargin != null)
                sideMargings.leftMargin = leftMargin;
            if (topMargin != null)
                sideMargings.topMargin = topMargin;
            if (rightMargin != null)
                sideMargings.rightMargin = rightMargin;
            if (bottomMargin != null)
                sideMargings.bottomMargin = bottomMargin;

            view.setLayoutParams(sideMargings);
            view.requestLayout();
        }
    }

    /**
     * Converts each non-null value from dp to pixels; the int cast drops any fraction.
     */
    public static void setViewMarginDp(View view, Integer leftMargin, Integer topMargin, Integer rightMargin, Integer bottomMargin)
    {
        setViewMargin(view,
                leftMargin != null ? (int) DisplayHelper.dip(leftMargin, view.getContext()) : null,
                topMargin != null ? (int) DisplayHelper.dip(topMargin, view.getContext()) : null,
                rightMargin != null ? (int) DisplayHelper.dip(rightMargin, view.getContext()) : null,
                bottomMargin != null ? (int) DisplayHelper.dip(bottomMargin, view.getContext()) : null);
    }

    /**
     * A null side keeps the view's current padding.
     */
    public static void setViewPadding(View view, Integer left, Integer top, Integer right, Integer bottom)
    {
        view.setPadding(left == null ? view.getPaddingLeft() : left,
                top == null ? view.getPaddingTop() : top,
                right == null ? view.getPaddingRight() : right,
                bottom == null ? view.getPaddingBottom() : bottom);
    }

    public static void setViewPaddingDp(View view, Integer left, Integer top, Integer right, Integer bottom)
    {
        setViewPadding(view,
                left != null ? (int) DisplayHelper.dip(left, view.getContext()) : null,
                top != null ? (int) DisplayHelper.dip(top, view.getContext()) : null,
                right != null ? (int) DisplayHelper.dip(right, view.getContext()) : null,
                bottom != null ? (int) DisplayHelper.dip(bottom, view.getContext()) : null);
    }

    /**
     * unitType is a TypedValue unit. For example, COMPLEX_UNIT_DIP with width 48 at density 2.0
     * gives 96 px. Resources come from the application context, not the view's context. The view
     * must already have layout params.
     */
    public static void setViewDimensions(View view, Integer width, Integer height, int unitType)
    {
        Resources r = IocApplication.getAppContext().getResources();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width != null)
            params.width = (int) TypedValue.applyDimension(unitType, width, r.getDisplayMetrics());
        if (height != null)
            params.height = (int) TypedValue.applyDimension(unitType, height, r.getDisplayMetrics());

        view.setLayoutParams(params);
    }

    public static void rotateView(View view, float degrees)
    {
        // Before Honeycomb, a 100 ms animation from 0 degrees with fillAfter keeps the rotated
        // drawing after it ends. Newer versions set the absolute rotation directly.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            RotateAnimation rotate = new RotateAnimation(0, degrees);
            rotate.setDuration(100);
            rotate.setFillAfter(true);
            view.startAnimation(rotate);
        }
        else
        {
            view.setRotation(degrees);
        }
    }

    /**
     * Adds the top and bottom margins to the measured height. Before layout the height is 0.
     * Params that are not margin params add nothing.
     */
    public static int getHeightWithMargins(View view)
    {
        int viewHeight = view.getHeight();

        try
        {
            ViewGroup.MarginLayoutParams sideMargings = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            viewHeight += sideMargings.topMargin;
            viewHeight += sideMargings.bottomMargin;
        }
        catch (ClassCastException e) { }

        return viewHeight;
    }

    /**
     * Same as getHeightWithMargins, using width and the left and right margins.
     */
    public static int getWidthWithMargins(View view)
    {
        int viewWidth = view.getWidth();

        try
        {
            ViewGroup.MarginLayoutParams sideMargings = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            viewWidth += sideMargings.leftMargin;
            viewWidth += sideMargings.rightMargin;
        }
        catch (ClassCastException e) { }

        return viewWidth;
    }

    /**
     * Looks up the views named idPrefix + "1" to "5" by resource name and fills stars up to the
     * rounded rating. For example, 3.5 rounds to 4, so stars 1 to 4 are filled and star 5 is an
     * outline; 2.4 fills two stars. A missing star throws IllegalArgumentException, after the
     * earlier stars have already been updated.
     */
    public static void setRatingStars(Context context, View view, String idPrefix, float rating)
    {
        int ratingIdx = Math.round(rating);

        for (int i = 1; i <= 5; i++)
        {
            View star = view.findViewById(context.getResources().getIdentifier(idPrefix + i, "id", context.getPackageName()));
            if (star != null)
            {
                fillRatingStar(star, ratingIdx >= i);
            }
            else
            {
                throw new IllegalArgumentException("Could not find star: " + idPrefix + i);
            }
        }
    }

    public static void setTextViewError(TextView fragmentView, CharSequence errorMessage)
    {
        fragmentView.setError(errorMessage);
        requestTextViewFocusOnce(fragmentView);
    }

    /**
     * Makes the field focusable and focuses it. The first time it loses focus it becomes
     * non-focusable again and removes its listener. This replaces any focus-change listener
     * already set on the view.
     */
    private static void requestTextViewFocusOnce(TextView view)
    {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focused)
            {
                if (!focused)
                {
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);
                    view.setOnFocusChangeListener(null);
                }
            }
        });
    }

    /**
     * Recursively clears any TextView whose text starts with '[' and ends with ']'. For example,
     * "[name]" and "[]" are cleared, while "a[b]" and "[" are kept.
     */
    public static void cleanPlaceholders(View view)
    {
        if (view instanceof TextView)
        {
            TextView textView = (TextView) view;
            boolean isPlaceholderText =
                    !TextUtils.isEmpty(textView.getText()) &&
                            TextUtils.indexOf(textView.getText(), '[') == 0 &&
                            TextUtils.lastIndexOf(textView.getText(), ']') == textView.getText().length() - 1;

            if (isPlaceholderText)
                textView.setText("");
        }

        if (view instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0, count = parent.getChildCount(); i < count; i++)
            {
                cleanPlaceholders(parent.getChildAt(i));
            }
        }
    }

    /**
     * Called when switchText has finished, or at once if the text did not change.
     */
    public interface OnCompleteListener
    {
        void onComplete();
    }

    /**
     * For an IconTextView the new text is first expanded by Iconify, so the comparison with the
     * current text uses the expanded form. Equal text calls the listener at once with no
     * animation.
     */
    public static void switchText(final TextView textView, final CharSequence newText, final OnCompleteListener completeListener)
    {
        CharSequence currentText = textView.getText().toString();
        final CharSequence parsed = textView instanceof IconTextView ? Iconify.compute(textView.getContext(), newText) : newText;

        if (currentText.equals(parsed.toString()))
        {
            if (completeListener != null)
                completeListener.onComplete();

            return;
        }

        // The fade-in target is the colour shown now. When the animation ends, the full
        // ColorStateList is restored, because the animator only sets a single colour and would
        // drop the per-state colours.
        int originalTextColor = textView.getCurrentTextColor();
        final ColorStateList textColors = textView.getTextColors();
        final ObjectAnimator fadeIn = ViewHelper.createTextColorAnimation(textView, new DecelerateInterpolator(2.0f), originalTextColor, 300);
        final ObjectAnimator fadeOut = ViewHelper.createTextColorAnimation(textView, new AccelerateInterpolator(2.0f), Color.TRANSPARENT, 300);
        final TextView self = textView;

        fadeIn.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                self.setTextColor(textColors);

                if (completeListener != null)
                    completeListener.onComplete();
            }
        });

        // Empty current text has nothing to fade out, so the new text is set while transparent and
        // only the 300 ms fade-in runs.
        if (currentText.length() == 0)
        {
            self.setTextColor(Color.TRANSPARENT);
            self.setText(parsed);
            fadeIn.start();
        }
        else
        {
            // The text is swapped only once the 300 ms fade-out ends, and this listener then
            // starts the fade-in.
            fadeOut.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    self.setTextColor(Color.TRANSPARENT);
                    self.setText(parsed);
                    fadeIn.start();
                }
            });

            fadeOut.start();
        }
    }

    /**
     * Animates the text colour from its value at start to `to`. ArgbEvaluator interpolates each
     * channel separately instead of the packed int, so fading opaque black to TRANSPARENT passes
     * through half-transparent black rather than unrelated colours.
     */
    public static ObjectAnimator createTextColorAnimation(TextView view, TimeInterpolator interpolator, int to, int duration)
    {
        ObjectAnimator textColorAnimation = ObjectAnimator.ofInt(view, new Property<TextView, Integer>(int.class, "textColor") {
            @Override
            public Integer get(TextView object)
            {
                return object.getCurrentTextColor();
            }

            @Override
            public void set(TextView object, Integer value)
            {
                object.setTextColor(value);
            }
        }, to);
        textColorAnimation.setDuration(duration);
        textColorAnimation.setEvaluator(new ArgbEvaluator());
        textColorAnimation.setInterpolator(interpolator);

        return textColorAnimation;
    }

    /**
     * Acts only when the view is not already VISIBLE. The scale-in animation is attached before
     * the view becomes visible.
     */
    public static void scaleIn(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            view.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale_in));
            view.animate();
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts on VISIBLE and INVISIBLE views alike, playing the scale-out animation and ending with
     * the view GONE.
     */
    public static void scaleOut(View view)
    {
        if (view.getVisibility() != View.GONE)
        {
            view.setAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.scale_out));
            view.animate();
            view.setVisibility(View.GONE);
        }
    }
}
