/*
 * Base for wheels that show an evenly spaced run of integers. setValues checks the bounds, turns
 * each value from min to max into a label through the subclass's formatValue, installs a new
 * adapter and then highlights and selects values. The other setters and getCurrentValue convert
 * between a value and an item index by subtracting or adding the stored minimum, so setValues must
 * run before any of them.
 */
package eu.quatavan.widget.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;

import eu.quatavan.util.Validate;
import eu.quatavan.widget.wheel.WheelVerticalView;

public abstract class WheelNumericView extends WheelVerticalView {

    private int mMin;
    private WheelCalendarView.StringArrayAdapter mAdapter;

    public WheelNumericView(Context context) {
        this(context, null);
    }

    public WheelNumericView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelNumericView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set widget values
     */
    public void setValues(int min, int max, int currentValue, int highlightedValue) {
        setValues(min, max, 1, currentValue, highlightedValue, false);
    }

    /**
     * Set widget values
     */
    public void setValues(int min, int max, int step, int currentValue, int highlightedValue) {
        setValues(min, max, step, currentValue, highlightedValue, false);
    }


    /**
     * Set widget values
     */
    public void setValues(int min, int max, int step, int currentValue, int highlightedValue, boolean animated) {
        // The conditions read as max at least min, step at least 1, and, for steps above 1, both
        // bounds being multiples of step.
        Validate.If(max < min, "max must be greater or equal min");
        Validate.If(step < 1, "step must be greater or equal 1");
        if (step > 1) {
            Validate.If(min % step != 0, "min must be division of step");
            Validate.If(max % step != 0, "max must be division of step");
        }

        // Inclusive count of values, e.g. min 0, max 10, step 5 gives 10 / 5 + 1 = 3 labels for 0,
        // 5 and 10.
        int values = (max - min) / step + 1;
        String[] items = new String[values];
        for (int i = 0; i < values; i++) {
            items[i] = formatValue(i * step + min);
        }


        // mMin and the adapter are set before the two calls below, because both of those calls
        // read them.
        mMin = min;
        mAdapter = new WheelCalendarView.StringArrayAdapter(getContext(),
                items,
                0);
        setViewAdapter(mAdapter);
        setHighlightedValue(highlightedValue);
        setCurrentValue(currentValue, animated);
    }

    abstract String formatValue(int value);

    /**
     * Sets current wheel value
     */
    public void setCurrentValue(int currentValue) {
        setCurrentItem(currentValue - mMin, false);
    }

    /**
     * Sets current wheel value
     */
    public void setCurrentValue(int currentValue, boolean animated) {
        setCurrentItem(currentValue - mMin, animated);
    }

    /**
     * Gets current value
     */
    public int getCurrentValue() {
        return mMin + getCurrentItem();
    }

    /**
     * Sets highlighted wheel value
     */
    public void setHighlightedValue(int value) {
        mAdapter.setHighlighted(value - mMin);
    }
}
