/*
 * Shows a message bar with an indeterminate spinner that slides down into view and back up.
 * Settings come from the field defaults when inflated from XML, or from a Builder that copies them
 * into the fields before init runs. init inflates the layout and binds the child views. It then
 * styles the text, sets up the spinner drawable, adds the toast to the Builder's parent when one
 * is given, and prepares the slide-in and slide-out animations. show and hide then run those
 * animations on the text view, guarded by a visibility flag.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.util.ViewHelper;

import net.steamcrafted.loadtoast.MaterialProgressDrawable;

public class DropdownLoadingToast extends FrameLayout {
    /**
     * Filled by ButterKnife.bind in init from the inflated layout; null until then.
     */
    @BindView(R.id.dropdown_spinner) ProgressBar spinnerView;
    @BindView(R.id.dropdown_text) TextView textView;
    @BindView(R.id.dropdown_button) Button buttonView;

    private MaterialProgressDrawable spinnerDrawable;

    private String      warningMessage = "My Message";
    /**
     * Used directly as the slide distance in pixels by the animations.
     */
    private int         height = 60;
    /**
     * Animation duration in milliseconds; 0 is replaced by 500 in initializeAnimation.
     */
    private int         animationLength = 500;
    private Interpolator interpolatorIn = new DecelerateInterpolator(2.0f);
    private Interpolator interpolatorOut = new AccelerateInterpolator(2.0f);
    /**
     * Only set through the Builder; when it is non-null the toast adds itself to it during init.
     */
    private ViewGroup   parent;

    private int     backgroundColor = Color.WHITE;
    private int     foregroundColor = Color.BLACK;
    /**
     * Spinner stroke width in dp, converted with dpToPx.
     */
    private int     LINE_WIDTH = 3;
    private Animation fadeIn;
    private Animation fadeOut;

    public DropdownLoadingToast(Context context) {
        super(context);
        init();
    }

    public DropdownLoadingToast(Context context,
                                AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropdownLoadingToast(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Field initializers have already run, so these assignments overwrite the defaults. They must
     * come before init, which reads them to style the text and build the animations.
     */
    public DropdownLoadingToast(Builder builder) {
        super(builder.context);
        this.warningMessage = builder.warningMessage;
        this.backgroundColor = builder.backgroundColor;
        this.foregroundColor = builder.foregroundColor;
        this.height = builder.height;
        this.interpolatorIn = builder.interpolatorIn;
        this.interpolatorOut = builder.interpolatorOut;
        this.animationLength = builder.animationLength;
        this.parent = builder.parent;
        init();
    }

    /**
     * Holds the same defaults as the field initializers, so an untouched Builder yields the same
     * settings as XML inflation, plus the parent to attach to.
     */
    public static class Builder {
        private String warningMessage;

        private int         backgroundColor;
        private int         foregroundColor;
        private int         height;
        private Interpolator interpolatorIn;
        private Interpolator interpolatorOut;
        private int         animationLength;
        private Context     context;
        private ViewGroup parent;

        public Builder(Context context, ViewGroup parent) {
            this.context = context;
            this.parent = parent;
            warningMessage = "My Message";
            height = 60;
            animationLength = 500;
            interpolatorIn = new DecelerateInterpolator(2.0f);
            interpolatorOut = new AccelerateInterpolator(2.0f);
            backgroundColor = Color.WHITE;
            foregroundColor = Color.BLACK;
        }

        public Builder interpolatorIn(Interpolator interpolatorIn) {
            this.interpolatorIn = interpolatorIn;
            return this;
        }

        public Builder interpolatorOut(Interpolator interpolatorOut) {
            this.interpolatorOut = interpolatorOut;
            return this;
        }

        public Builder animationLength(int animationLength) {
            this.animationLength = animationLength;
            return this;
        }

        /**
         * The value becomes the slide distance in pixels, not a text size.
         */
        public Builder textHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder message(String warningMessage) {
            this.warningMessage = warningMessage;
            return this;
        }

        public Builder foregroundColor(int foregroundColor) {
            this.foregroundColor = foregroundColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public DropdownLoadingToast build() {
            // Construction runs init, so the returned toast is already inflated and, with a
            // non-null parent, already added to it.
            return new DropdownLoadingToast(this);
        }
    }

    void init() {
        // attachToRoot is false, so the inflated root itself is returned, bound, and then added
        // with full width and wrapped height.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dropdown_loading_toast, this, false);

        ButterKnife.bind(this, view);
        addView(view,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // In the layout editor only the inflated layout is shown; styling, the spinner and the
        // animations are skipped.
        if (!isInEditMode()) {
            configureTextView();
            configureButton();
            initSpinner();
            setUpLayoutParams();
            initializeAnimation();
        }
    }

    private void configureTextView() {
        textView.setText(warningMessage);
        textView.setBackgroundColor(backgroundColor);
        textView.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, not dp.
        textView.setPadding(0, 12, 0, 12);
        textView.setTextColor(foregroundColor);
    }

    private void configureButton() {

    }

    private void initSpinner() {
        spinnerDrawable = new MaterialProgressDrawable(getContext(), spinnerView);
        spinnerDrawable.setStartEndTrim(0f, 0.5f);
        spinnerDrawable.setProgressRotation(0.5f);

        // Example at density 2.0: size is 80 px and strokeWidth 6 px, so the third argument is (80
        // - 12) / 4 = 17, the fifth 24 and the sixth 12.
        int size = dpToPx(40);
        int strokeWidth = dpToPx(LINE_WIDTH);

        spinnerDrawable.setSizeParameters(size,
                size,
                (size - 2 * strokeWidth) / 4,
                strokeWidth,
                4 * strokeWidth,
                2 * strokeWidth);

        // Color 0 is fully transparent.
        spinnerDrawable.setBackgroundColor(0);
        spinnerDrawable.setColorSchemeColors(fetchPrimaryColor());
        spinnerDrawable.setVisible(true, false);
        spinnerDrawable.setAlpha(255);
        // The drawable replaces the ProgressBar's indeterminate drawable and is started here, so
        // the spinner runs from construction on; showProgress only toggles its visibility.
        spinnerView.setIndeterminateDrawable(spinnerDrawable);
        spinnerDrawable.start();
    }

    private void setUpLayoutParams() {
        if (parent != null) {
            // The toast fills the parent and is appended as its last child.
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            parent.addView(this);
        }
    }

    private void initializeAnimation() {
        // Replaces a zero duration from the Builder, which would make the slide instant.
        if (animationLength == 0) {
            animationLength = 500;
        }

        // TranslateAnimation built from plain floats uses absolute pixels. With height 60 the text
        // starts 60 px above its place and slides to 0; fadeOut runs the same path in reverse.
        fadeIn = new TranslateAnimation(0, 0, -height, 0);
        fadeIn.setDuration(animationLength);

        fadeOut = new TranslateAnimation(0, 0, 0, -height);
        fadeOut.setDuration(animationLength);

        // A Builder can pass null interpolators; the animation then keeps its default
        // interpolation.
        if (interpolatorIn != null) {
            fadeIn.setInterpolator(interpolatorIn);
        }
        if (interpolatorOut != null) {
            fadeOut.setInterpolator(interpolatorOut);
        }
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setProgressColor(int color) {
        spinnerDrawable.setColorSchemeColors(color);
    }

    public void showProgress(boolean show) {
        spinnerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * Replaces the background of the whole toast with a drawable and sets a matching text color. A
     * Style value outside the four handled cases throws.
     */
    public void setStyle(eu.quatavan.model.ride.DropdownLoadingToast.Style style) {
        switch (style) {
            case DANGER:
                ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_danger));
                textView.setTextColor(getResources().getColor(R.color.alert_danger_text));
                break;
            case INFO:
                ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_info));
                textView.setTextColor(getResources().getColor(R.color.alert_info_text));
                break;
            case SUCCESS:
                ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_success));
                textView.setTextColor(getResources().getColor(R.color.alert_success_text));
                break;
            case WARNING:
                ViewHelper.setBackground(this, getResources().getDrawable(R.drawable.alert_warning));
                textView.setTextColor(getResources().getColor(R.color.alert_warning_text));
                break;
            default:
                throw new IllegalArgumentException("Wrong style");
        }
    }

    /**
     * Tracks the intended state, not the animation: it flips as soon as show or hide starts.
     */
    boolean isVisible = false;
    public void show() {
        // Repeated show calls while visible do nothing, so the slide-in is not restarted.
        if (!isVisible) {
            textView.setVisibility(VISIBLE);
            textView.startAnimation(fadeIn);
            isVisible = true;
        }
    }

    public void hide() {
        if (!isVisible) {
            return;
        }

        // The text only becomes GONE after the slide-up ends, so it stays visible while moving out
        // of view.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Cleared before the animation starts, so a show call during the slide-up is accepted.
        isVisible = false;
        textView.startAnimation(fadeOut);
    }

    private int dpToPx(int dp) {
        // The result is truncated: 3 dp at density 1.5 is 4.5 px, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }

    private int fetchPrimaryColor() {
        // Grey used when the theme lookup is unavailable or yields no color.
        int fallback = Color.rgb(155, 155, 155);
        // colorAccent exists as a framework attribute only from Lollipop on, so older versions get
        // the fallback.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue typedValue = new TypedValue();
            TypedArray a = getContext().obtainStyledAttributes(typedValue.data,
                    new int[]{android.R.attr.colorAccent});
            int color = a.getColor(0, fallback);
            // A TypedArray must be recycled after use.
            a.recycle();
            return color;
        } else {
            return fallback;
        }
    }
}
