/*
 * Radio button that reads the `OtoButton` styleable and applies a style type from it when that
 * attribute is set.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.IconRadioButton;

import eu.quatavan.R;

public class OtoRadioButton extends IconRadioButton {

    public OtoRadioButton(Context context) {
        this(context, null);
    }

    public OtoRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public OtoRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.OtoButton, defStyleAttr, 0);
        // `getIndexCount` covers only the attributes actually present, so an unset style type
        // applies nothing.
        final int N = attributes.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = attributes.getIndex(i);
            switch (attr) {
                // Styleable index 3 holds an ordinal into `OtoButton.Style.Type`.
                case 3: {
                    int type = attributes.getInt(attr, 0);
                    OtoButton.Style.apply(this, OtoButton.Style.Type.values()[type]);
                    break;
                }
            }
        }
        attributes.recycle();
    }

    /**
     * The type is applied without being stored, unlike in `OtoCheckBox`.
     */
    public void setStyle(OtoButton.Style.Type type) {
        OtoButton.Style.apply(this, type);
    }
}
