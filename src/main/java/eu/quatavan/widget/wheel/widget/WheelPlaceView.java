/*
 * Fixed integer wheel built in the constructor from 1 to 8 with step 1, giving eight labels; it
 * starts on 3, item index 2, which is also highlighted.
 */
package eu.quatavan.widget.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;

public class WheelPlaceView extends WheelNumericView {

    public WheelPlaceView(Context context) {
        this(context, null);
    }

    public WheelPlaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPlaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int minPlace = 1;
        int maxPlace = 8;
        int currentValue = 3;
        int highlightedValue = currentValue;

        setValues(minPlace, maxPlace, currentValue, highlightedValue);
    }

    @Override
    String formatValue(int value) {
        // Plain decimal text with no padding.
        return String.format("%d", value);
    }
}
