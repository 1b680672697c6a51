/*
 * Cyclic wheel with two fixed labels from string resources, term_set and term_periodic, whose
 * selected index getType maps to a Route.DateType. After building the adapter, the constructor
 * selects the item at Route.Type.VEHICLE's ordinal. It then applies optional text size and colour
 * attributes from the WheelTermTypeView styleable.
 */
package eu.quatavan.widget.wheel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import eu.quatavan.R;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.widget.wheel.WheelVerticalView;

public class WheelTermTypeView extends WheelVerticalView {

    WheelCalendarView.StringArrayAdapter mAdapter;

    public WheelTermTypeView(Context context) {
        this(context, null);
    }

    public WheelTermTypeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelTermTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        String typeFullLine = getContext().getString(R.string.term_set);
        String typeFullPeriodic = getContext().getString(R.string.term_periodic);

        // Label order here is the order getType decodes: index 0 is the set term, index 1 the
        // periodic one.
        mAdapter = new WheelCalendarView.StringArrayAdapter(getContext(), new String[]{typeFullLine, typeFullPeriodic}, -1);
        setCyclic(true);
        setViewAdapter(mAdapter);

        setCurrentItem(Route.Type.VEHICLE.ordinal());

        // handle attributes
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WheelTermTypeView, defStyle, 0);
        try {
            // Only attributes that have a value in the layout or style are visited; index 0 sets
            // the text size and index 1 the colour.
            int attributesCount = attributes.getIndexCount();
            for (int i = 0; i < attributesCount; i++) {
                int index = attributes.getIndex(i);
                switch (index) {
                    case 0:
                        int textSize = attributes.getDimensionPixelSize(index, -1);
                        if (textSize != -1) {
                            mAdapter.setTextSize(textSize);
                        }
                        break;
                    case 1:
                        ColorStateList colorStateList = attributes.getColorStateList(index);
                        // The null check covers an attribute that resolves to no colour list; only
                        // the list's default colour is passed on.
                        if (colorStateList != null) {
                            mAdapter.setTextColor(colorStateList.getDefaultColor());
                        }
                        break;
                }
            }
        } finally {
            // Recycling in finally hands the TypedArray back whether or not the loop threw.
            attributes.recycle();
        }
    }


    public Route.DateType getType() {
        switch (getCurrentItem()) {
            case 0:
                return Route.DateType.SET;
            case 1:
                return Route.DateType.PERIODIC;

            default:
                throw new IllegalArgumentException("Unsupported DateType");
        }
    }
}
