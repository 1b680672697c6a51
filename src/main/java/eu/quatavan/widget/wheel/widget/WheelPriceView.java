/*
 * Integer wheel whose labels come from a Currency. Real values must come from a caller's
 * setValues; only the layout editor preview gets the sample range 0 to 10.
 */
package eu.quatavan.widget.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;

import eu.quatavan.rest.model.common.Currency;

public class WheelPriceView extends WheelNumericView {

    private Currency mCurrency = Currency.factory("PLN");

    public WheelPriceView(Context context) {
        this(context, null);
    }

    public WheelPriceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()) {
            int minPrice = 0;
            int maxPrice = 10;
            int currentValue = 5;
            int highlightedValue = currentValue;

            setValues(minPrice, maxPrice, currentValue, highlightedValue);
        }
    }

    /**
     * Labels are formatted when setValues runs, so a new currency shows only after the next
     * setValues call.
     */
    public void setCurrency(Currency c) {
        this.mCurrency = c;
    }

    @Override
    String formatValue(int value) {
        return mCurrency.format(value);
    }
}
