package eu.quatavan.widget.wheel.adapters;

import android.content.Context;

/**
 * Wheel text adapter of the whole numbers from minValue to maxValue inclusive; item 0 is minValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
	private final int mMinValue;
	private final int mMaxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		mMinValue = minValue;
		mMaxValue = maxValue;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return Integer.toString(mMinValue + index);
	}

	@Override
	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}
}
