/*
 * Shows a message bar that slides down from its own top edge, carrying styled text, an optional
 * spinner and an optional action button. configure sets the content: setStyle picks the background
 * and text color, and configure also switches the spinner and button on or off. show and hide
 * animate translationY over animDuration and report completion through OnCompleteListener. Both
 * share the isVisible flag, which turns repeated calls into no-ops. The show overloads that take
 * content first hide a bar already marked visible, then configure and reveal it, so new content is
 * not swapped into a bar that is showing.
 */
package eu.quatavan.model.ride;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.util.ViewHelper;

public class DropdownLoadingToast extends FrameLayout {

    private static final int ANIM_DURATION = 300;

    public interface OnCompleteListener {
        public void onComplete();
    }

    public enum Style {
        SUCCESS,
        INFO,
        WARNING,
        DANGER
    }

    /**
     * Starts true so that the hide(false, null) in init passes hide's guard and actually collapses
     * the view to GONE.
     */
    boolean isVisible = true;
    /**
     * Milliseconds for both slide directions. It is read when each animation starts, so a change
     * affects only later animations.
     */
    int animDuration = ANIM_DURATION;

    @BindView(R.id.dropdown_spinner) ProgressBar spinnerView;
    @BindView(R.id.dropdown_text) TextView textView;
    @BindView(R.id.dropdown_button) Button buttonView;

    public DropdownLoadingToast(Context context) {
        super(context);
        init();
    }

    public DropdownLoadingToast(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropdownLoadingToast(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this. Fields are bound against the inflated child before it is
     * added. Inflating with attachToRoot false lets the child be added with MATCH_PARENT width and
     * WRAP_CONTENT height.
     */
    void init() {
        View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.dropdown_loading_toast, this, false);
        ButterKnife.bind(this, view);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Outside the layout editor the bar starts hidden and GONE. In edit mode it stays visible,
        // so the preview shows it.
        if (!isInEditMode()) {
            hide(false, null);
        }
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    public void setTextSize(int unit, int textSize) {
        textView.setTextSize(unit, textSize);
    }
    public void setTextSize(int textSize) {
        textView.setTextSize(textSize);
    }

    /**
     * A null style makes the switch throw NullPointerException. Each of the four constants sets a
     * background drawable and a matching text color.
     */
    public void setStyle(Style style) {
        switch (style) {
            case SUCCESS:
                ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_success));
                textView.setTextColor(getResources().getColor(R.color.alert_success_text));
                break;
            case INFO:
                ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_info));
                textView.setTextColor(getResources().getColor(R.color.alert_info_text));
                break;
            case WARNING:
                ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_warning));
                textView.setTextColor(getResources().getColor(R.color.alert_warning_text));
                break;
            case DANGER:
                ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_danger));
                textView.setTextColor(getResources().getColor(R.color.alert_danger_text));
                break;
            default:
                throw new IllegalArgumentException("Wrong style");
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void show(boolean animated) {
        show(animated, null);
    }

    /**
     * Returns at once if the bar is already visible, and completion is then never called, so a
     * caller waiting on it gets no notice.
     */
    public void show(boolean animated, final OnCompleteListener completion) {
        if (isVisible) {
            return;
        }
        isVisible = true;
        // A running hide is cancelled without its end callback, which would set the view GONE.
        animate().setListener(null).cancel();

        if (animated) {
            // The bar starts one full height above its resting place and slides to 0. If it has no
            // height yet, e.g. it was never laid out while GONE, it simply appears in place.
            ViewCompat.setTranslationY(this, -getHeight());
            setVisibility(View.VISIBLE);
            animate()
                    .translationY(0)
                    .setDuration(animDuration)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (completion != null) {
                                completion.onComplete();
                            }
                        }
                    })
                    .start();
        } else {
            // Clears any offset that a cancelled hide left behind.
            ViewCompat.setTranslationY(this, 0);
            setVisibility(View.VISIBLE);
            if (completion != null) {
                completion.onComplete();
            }
        }
    }

    public void hide(boolean animated) {
        hide(animated, null);
    }

    /**
     * Mirrors show: the bar slides up by its own height on an accelerating curve. GONE is set only
     * when the slide ends, so the view stays drawn during the animation.
     */
    public void hide(boolean animated, final OnCompleteListener completion) {
        if (!isVisible) {
            return;
        }
        // The flag flips before the animation, so isVisible reports false while the bar is still
        // sliding out.
        isVisible = false;

        if (animated) {
            ViewCompat.setTranslationY(this, 0);
            setVisibility(View.VISIBLE);
            animate()
                    .translationY(-getHeight())
                    .setDuration(animDuration)
                    .setInterpolator(new AccelerateInterpolator(2))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(View.GONE);
                            if (completion != null) {
                                completion.onComplete();
                            }
                        }
                    })
                    .start();
        } else {
            setVisibility(View.GONE);
            if (completion != null) {
                completion.onComplete();
            }
        }
    }

    public void show(boolean animated, Style style, CharSequence text) {
        show(animated, style, text, false);
    }

    public void show(boolean animated, Style style, CharSequence text, boolean showSpinner) {
        show(animated, style, text, showSpinner, null, null);
    }

    /**
     * Example with the bar visible and animated true: the old content slides up, and only in
     * hide's completion are the new style and text applied and the bar slid back down. When the
     * bar is hidden, it is configured and shown at once.
     */
    public void show(boolean animated, final Style style, final CharSequence text,
                     final boolean showSpinner, final CharSequence buttonText, final OnClickListener buttonListener) {
        if (isVisible) {
            hide(animated, new OnCompleteListener() {
                @Override
                public void onComplete() {
                    doShow(animated, style, text, showSpinner, buttonText, buttonListener);
                }
            });
        } else {
            doShow(animated, style, text, showSpinner, buttonText, buttonListener);
        }
    }

    public void configure(Style style, CharSequence text) {
        configure(style, text, false);
    }

    public void configure(Style style, CharSequence text, boolean showSpinner) {
        configure(style, text, showSpinner, null, null);
    }

    /**
     * Changes content only and leaves visibility alone; call show to reveal it.
     */
    public void configure(Style style, CharSequence text, boolean showSpinner,
                          CharSequence buttonText, OnClickListener buttonListener) {
        setStyle(style);
        textView.setText(text);

        spinnerView.setVisibility(showSpinner ? View.VISIBLE : View.GONE);

        buttonView.setText(buttonText);
        // The button shows only for non-empty text, so null or empty text hides it. A null
        // listener clears any earlier click handler.
        buttonView.setVisibility(TextUtils.isEmpty(buttonText) ? View.GONE : View.VISIBLE);
        buttonView.setOnClickListener(buttonListener);
    }

    /**
     * The content-taking show calls this, either directly or from hide's completion.
     */
    void doShow(boolean animated, Style style, CharSequence text,
                boolean showSpinner, CharSequence buttonText, OnClickListener buttonListener) {
        configure(style, text, showSpinner, buttonText, buttonListener);
        show(animated, null);
    }
}
