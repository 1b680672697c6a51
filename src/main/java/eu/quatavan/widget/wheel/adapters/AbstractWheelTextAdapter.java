package eu.quatavan.widget.wheel.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter whose items show a text from getItemText.
 * <p>Without an item layout each item is a centred TextView that configureTextView styles with the
 * adapter's text colour and size. With an item layout the text goes into the view with the item
 * text resource id (or the layout itself when it is a TextView), and the layout keeps its own
 * styling.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	/**
	 * Item resource meaning the adapter builds a TextView itself.
	 */
	private static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	/**
	 * Item text resource meaning the item view itself is the TextView.
	 */
	private static final int NO_RESOURCE = 0;

	private static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	private static final int DEFAULT_TEXT_SIZE_SP = 24;
	private static final int DEFAULT_ITEM_PADDING_DP = 8;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final int mItemResourceId;
	private int mItemTextResourceId;

	private int mTextColor = DEFAULT_TEXT_COLOR;
	/**
	 * In pixels.
	 */
	private int mTextSize;
	private final List<DataSetObserver> mDataSetObservers = new ArrayList<>();

	protected AbstractWheelTextAdapter(Context context) {
		this(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mItemResourceId = itemResource;
		mItemTextResourceId = itemTextResource;
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Returns the text of the item at index 0 to getItemsCount() - 1.
	 */
	protected abstract CharSequence getItemText(int index);

	public void setItemTextResource(int itemTextResourceId) {
		mItemTextResourceId = itemTextResourceId;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	/**
	 * @param textSize the text size in pixels
	 */
	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = createView(parent);
		}
		TextView textView = getTextView(view);
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text != null ? text : "");
			if (mItemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
				configureTextView(textView);
			}
		}
		return view;
	}

	/**
	 * This adapter has no view for the empty places before the first and after the last item, so
	 * the wheel leaves them blank.
	 */
	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Styles the TextView the adapter built itself. Runs for every item after its text is set.
	 */
	protected void configureTextView(TextView view) {
		view.setTextColor(mTextColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservers.remove(observer);
	}

	/**
	 * Tells the registered wheels that the items changed.
	 */
	protected void notifyDataChangedEvent() {
		for (DataSetObserver observer : mDataSetObservers) {
			observer.onChanged();
		}
	}

	private View createView(ViewGroup parent) {
		if (mItemResourceId != TEXT_VIEW_ITEM_RESOURCE) {
			return mInflater.inflate(mItemResourceId, parent, false);
		}
		TextView textView = new TextView(mContext);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ITEM_PADDING_DP,
				mContext.getResources().getDisplayMetrics());
		textView.setPadding(0, padding, 0, padding);
		return textView;
	}

	private TextView getTextView(View view) {
		if (mItemTextResourceId == NO_RESOURCE) {
			return view instanceof TextView ? (TextView) view : null;
		}
		return (TextView) view.findViewById(mItemTextResourceId);
	}
}
