/*
 * Styles a check box through `OtoButton.Style` in place of its check mark drawable. The
 * constructor reads a style type, a rounded flag, a border width and a border radius from styled
 * attributes, applies them once, and clears the button drawable. When rounded, the style is
 * reapplied after every measure so the background can follow the width.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import eu.quatavan.R;

public class OtoCheckBox extends CheckBox {

    private OtoButton.Style.Type mStyle;
    private boolean mRounded = false;
    private float mBorderWidth = 1;
    private float mBorderRadius = 4;

    public OtoCheckBox(Context context) {
        this(context, null);
    }

    public OtoCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public OtoCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.OtoCheckBox, defStyleAttr, 0);

        try {
            // Styleable index 2 is taken as an ordinal into `OtoButton.Style.Type`, defaulting to
            // `DEFAULT`'s ordinal.
            mStyle = OtoButton.Style.Type.values()[a.getInt(2, OtoButton.Style.Type.DEFAULT.ordinal())];
            mRounded = a.getBoolean(3, false);
            // -1 marks an unset dimension, and `applyStyle` then skips the stroke or radius. The
            // field initializers of 1 and 4 are always overwritten here.
            mBorderWidth = a.getDimensionPixelSize(1, -1);
            mBorderRadius = a.getDimensionPixelSize(0, -1);
            applyStyle();
        } finally {
            a.recycle();
        }

        setButtonDrawable(null);
    }


    /**
     * Only the type is applied here, but it is stored so that a later rounded remeasure keeps it.
     */
    public void setStyle(OtoButton.Style.Type type) {
        mStyle = type;
        OtoButton.Style.apply(this, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mRounded) {
            applyStyle(); // update rounded background based on width
        }
    }

    /**
     * A fresh `Style` is built on every call from the current fields, so repeated calls reapply
     * the same settings.
     */
    private void applyStyle() {
        OtoButton.Style style = new OtoButton.Style(this);
        style.setType(mStyle)
                .setRounded(mRounded);
        if (mBorderWidth != -1) style.setStroke(mBorderWidth);
        if (mBorderRadius != -1) style.setRadius(mBorderRadius);
        style.apply();
    }
}
