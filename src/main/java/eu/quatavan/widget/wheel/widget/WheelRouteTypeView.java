/*
 * Cyclic wheel with three fixed labels, driver, passenger and either, whose selected index getType
 * maps to a Route.Type. The constructor builds the adapter from string resources and starts on the
 * item at Route.Type.VEHICLE's ordinal. It then applies optional text size and colour from the
 * view's styleable attributes.
 */
package eu.quatavan.widget.wheel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import eu.quatavan.R;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.widget.wheel.WheelVerticalView;

public class WheelRouteTypeView extends WheelVerticalView {

    WheelCalendarView.StringArrayAdapter mAdapter;

    public WheelRouteTypeView(Context context) {
        this(context, null);
    }

    public WheelRouteTypeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelRouteTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        String typeDriver = getContext().getString(R.string._driver);
        String typePassenger = getContext().getString(R.string._passenger);
        String typeAll = getContext().getString(R.string._driver_or_passenger);

        mAdapter = new WheelCalendarView.StringArrayAdapter(getContext(), new String[]{typeDriver, typePassenger, typeAll}, -1);
        // Cyclic, so scrolling past the third label wraps to the first.
        setCyclic(true);
        setViewAdapter(mAdapter);

        setCurrentItem(Route.Type.VEHICLE.ordinal());

        // handle attributes
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WheelRouteTypeView, defStyle, 0);
        try {
            // getIndex yields positions in the WheelRouteTypeView styleable array, so cases 0 and
            // 1 are its first two entries, read as text size and text colour; other entries are
            // skipped.
            int attributesCount = attributes.getIndexCount();
            for (int i = 0; i < attributesCount; i++) {
                int index = attributes.getIndex(i);
                switch (index) {
                    case 0:
                        int textSize = attributes.getDimensionPixelSize(index, -1);
                        // -1 is the default passed above, so the adapter keeps its own size when
                        // no pixel size is read.
                        if (textSize != -1) {
                            mAdapter.setTextSize(textSize);
                        }
                        break;
                    case 1:
                        ColorStateList colorStateList = attributes.getColorStateList(index);
                        if (colorStateList != null) {
                            mAdapter.setTextColor(colorStateList.getDefaultColor());
                        }
                        break;
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is handed back even if applying a value
            // throws.
            attributes.recycle();
        }
    }


    public Route.Type getType() {
        // Index order follows the label array: 0 driver, 1 passenger, 2 either; any other index
        // throws.
        switch (getCurrentItem()) {
            case 0:
                return Route.Type.VEHICLE;
            case 1:
                return Route.Type.PERSON;
            case 2:
                return Route.Type.UNDEFINED;
            default:
                throw new IllegalArgumentException("Unsupported Type");
        }
    }
}
