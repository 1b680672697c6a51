package eu.quatavan.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.quatavan.R;

/**
 * A button drawn only by its Style. The OtoButton attributes give, by index, 0 the border colour,
 * 1 the corner radius, 2 the border width, 3 the style type (an ordinal of Style.Type) and 4
 * whether the ends are fully rounded.
 */
public class OtoButton extends Button {

    private final Style mStyle;
    private boolean mRounded = false;

    public OtoButton(Context context) {
        this(context, null);
    }

    public OtoButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public OtoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mStyle = new Style(this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OtoButton, defStyleAttr, 0);
        try {
            if (a.hasValue(0)) mStyle.setStrokeColor(a.getColor(0, 0));
            if (a.hasValue(1)) mStyle.setRadius(a.getDimensionPixelSize(1, 0));
            if (a.hasValue(2)) mStyle.setStroke(a.getDimensionPixelSize(2, 0));
            mRounded = a.getBoolean(4, false);
            mStyle.setType(Style.Type.values()[a.getInt(3, Style.Type.DEFAULT.ordinal())])
                    .setRounded(mRounded)
                    .apply();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The rounded ends depend on the measured size.
        if (mRounded) {
            mStyle.apply();
        }
    }

    /**
     * Builds the background and text colours of a text view (button, check box, radio button)
     * for a Type and sets them on the view. Pressed and checked views are filled, disabled views are
     * grey. Sizes are in pixels; the border defaults to 1 dp and the corner radius to 4 dp. Rounded
     * ends take half the smaller measured side as radius, so apply again once the view is measured.
     */
    public static class Style {

        /**
         * The ordinal is the value of the type attribute.
         */
        public enum Type {
            /**
             * White with border and text in the primary colour.
             */
            DEFAULT,
            /**
             * Filled with the primary colour, white text.
             */
            PRIMARY
        }

        private static final int COLOR_WHITE = 0xFFFFFFFF;
        private static final int COLOR_DISABLED = 0xFFBDBDBD;
        private static final int DEF_STROKE_DP = 1;
        private static final int DEF_RADIUS_DP = 4;

        private final TextView mView;
        private Type mType = Type.DEFAULT;
        private boolean mRounded;
        private float mStroke;
        private float mRadius;
        private Integer mStrokeColor;

        public Style(TextView view) {
            mView = view;
            mStroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_STROKE_DP,
                    view.getResources().getDisplayMetrics());
            mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_RADIUS_DP,
                    view.getResources().getDisplayMetrics());
        }

        public static void apply(TextView view, Type type) {
            new Style(view).setType(type).apply();
        }

        public Style setType(Type type) {
            mType = type;
            return this;
        }

        public Style setRounded(boolean rounded) {
            mRounded = rounded;
            return this;
        }

        public Style setStroke(float width) {
            mStroke = width;
            return this;
        }

        public Style setRadius(float radius) {
            mRadius = radius;
            return this;
        }

        /**
         * Border colour of the enabled, unpressed view instead of the type's colour.
         */
        public Style setStrokeColor(int color) {
            mStrokeColor = color;
            return this;
        }

        public void apply() {
            int color = ContextCompat.getColor(mView.getContext(), R.color.primary);
            int colorDark = ContextCompat.getColor(mView.getContext(), R.color.primary_dark);
            int strokeColor = mStrokeColor != null ? mStrokeColor : color;
            float radius = mRounded
                    ? Math.min(mView.getMeasuredWidth(), mView.getMeasuredHeight()) / 2f
                    : mRadius;
            boolean outlined = mType == Type.DEFAULT;

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{-android.R.attr.state_enabled},
                    shape(outlined ? COLOR_WHITE : COLOR_DISABLED, COLOR_DISABLED, radius));
            background.addState(new int[]{android.R.attr.state_pressed},
                    shape(colorDark, colorDark, radius));
            background.addState(new int[]{android.R.attr.state_checked},
                    shape(outlined ? color : colorDark, outlined ? color : colorDark, radius));
            background.addState(new int[0],
                    shape(outlined ? COLOR_WHITE : color, strokeColor, radius));
            mView.setBackground(background);

            mView.setTextColor(new ColorStateList(
                    new int[][]{
                            {-android.R.attr.state_enabled},
                            {android.R.attr.state_pressed},
                            {android.R.attr.state_checked},
                            {}},
                    new int[]{
                            outlined ? COLOR_DISABLED : COLOR_WHITE,
                            COLOR_WHITE,
                            COLOR_WHITE,
                            outlined ? color : COLOR_WHITE}));
        }

        private GradientDrawable shape(int fillColor, int strokeColor, float radius) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(fillColor);
            shape.setStroke(Math.round(mStroke), strokeColor);
            shape.setCornerRadius(radius);
            return shape;
        }
    }
}
