package eu.quatavan.widget.wheel.adapters;

import android.content.Context;

/**
 * Wheel text adapter over an array; each item shows its element, a CharSequence as it is and any
 * other object by toString().
 *
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final T[] mItems;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		mItems = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = mItems[index];
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}
}
