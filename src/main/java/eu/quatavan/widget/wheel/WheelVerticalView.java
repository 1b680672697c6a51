package eu.quatavan.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Wheel that shows its items one below the other and scrolls up and down. The current item sits in
 * the middle between two selection dividers; the dividers are drawn with the active alpha while the
 * wheel scrolls and with the dimmed alpha at rest. A disabled wheel draws its items faded.
 * <p>Wrap-content height shows five items; all items take the height of the tallest one.
 */
public class WheelVerticalView extends AbstractWheel {
	private static final int DEF_SELECTION_DIVIDER_ALPHA = 255;
	private static final int DEF_SELECTION_DIVIDER_HEIGHT_DP = 1;
	private static final int DISABLED_ALPHA = 0x60;

	private int mItemHeight;
	private Drawable mSelectionDivider;
	private int mSelectionDividerHeight;
	private int mSelectionDividerActiveAlpha = DEF_SELECTION_DIVIDER_ALPHA;
	private int mSelectionDividerDimmedAlpha = DEF_SELECTION_DIVIDER_ALPHA;

	public WheelVerticalView(Context context) {
		this(context, null);
	}

	public WheelVerticalView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSelectionDividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DEF_SELECTION_DIVIDER_HEIGHT_DP, getResources().getDisplayMetrics());
	}

	public void setSelectionDivider(Drawable selectionDivider) {
		// mutate, so the alpha set here does not reach other users of the drawable
		mSelectionDivider = selectionDivider != null ? selectionDivider.mutate() : null;
		invalidate();
	}

	/**
	 * @param selectionDividerHeight the divider height in pixels
	 */
	public void setSelectionDividerHeight(int selectionDividerHeight) {
		mSelectionDividerHeight = selectionDividerHeight;
		invalidate();
	}

	public void setSelectionDividerActiveAlpha(int selectionDividerActiveAlpha) {
		mSelectionDividerActiveAlpha = selectionDividerActiveAlpha;
		invalidate();
	}

	public void setSelectionDividerDimmedAlpha(int selectionDividerDimmedAlpha) {
		mSelectionDividerDimmedAlpha = selectionDividerDimmedAlpha;
		invalidate();
	}

	@Override
	protected int getItemDimension() {
		return mItemHeight;
	}

	@Override
	protected float getAxisValue(float x, float y) {
		return y;
	}

	@Override
	protected int getItemOffsetAt(MotionEvent event) {
		float y = event.getY() - getCurrentItemTop() - mScrollingOffset;
		return (int) Math.floor(y / mItemHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		int itemWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(MeasureSpec.getSize(widthMeasureSpec) - paddingWidth, 0), MeasureSpec.AT_MOST);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		buildItems();
		int itemsWidth = 0;
		int itemHeight = 0;
		for (View item : mItems) {
			if (item != null) {
				item.measure(itemWidthSpec, unspecified);
				itemsWidth = Math.max(itemsWidth, item.getMeasuredWidth());
				itemHeight = Math.max(itemHeight, item.getMeasuredHeight());
			}
		}
		mItemHeight = itemHeight;

		setMeasuredDimension(resolveSize(itemsWidth + paddingWidth, widthMeasureSpec),
				resolveSize(itemHeight * mVisibleItems + paddingHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		int itemTop = getCurrentItemTop();

		buildItems();
		int saveCount = isEnabled()
				? canvas.save()
				: canvas.saveLayerAlpha(left, top, right, bottom, DISABLED_ALPHA);
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < mItems.size(); i++) {
			View item = mItems.get(i);
			if (item == null) {
				continue;
			}
			if (item.isLayoutRequested() || item.getWidth() != right - left || item.getHeight() != mItemHeight) {
				item.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
				item.layout(0, 0, right - left, mItemHeight);
			}
			canvas.save();
			canvas.translate(left, itemTop + (mFirstItem + i - getCurrentItem()) * mItemHeight + mScrollingOffset);
			item.draw(canvas);
			canvas.restore();
		}
		canvas.restoreToCount(saveCount);

		if (mSelectionDivider != null) {
			mSelectionDivider.setAlpha(isScrolling() ? mSelectionDividerActiveAlpha : mSelectionDividerDimmedAlpha);
			mSelectionDivider.setBounds(left, itemTop - mSelectionDividerHeight, right, itemTop);
			mSelectionDivider.draw(canvas);
			mSelectionDivider.setBounds(left, itemTop + mItemHeight, right, itemTop + mItemHeight + mSelectionDividerHeight);
			mSelectionDivider.draw(canvas);
		}
	}

	/**
	 * Top of the current item at rest: the item is centred in the space inside the padding.
	 */
	private int getCurrentItemTop() {
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		return top + (bottom - top - mItemHeight) / 2;
	}
}
