package eu.quatavan.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import eu.quatavan.widget.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the wheel views. It holds the adapter, the current item and the listeners, and moves the
 * items along the wheel by drag, fling or animation; the wheel always comes to rest with one item,
 * the current one, in the middle. Subclasses measure and draw the items along their axis.
 * <p>The current item is the one nearest the middle, so it changes, and the changing listeners are
 * told, while the wheel scrolls. In cyclic mode the first item follows the last one.
 */
public abstract class AbstractWheel extends View {
	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 400;
	private static final int MAX_FLING_DISTANCE = Integer.MAX_VALUE / 2;

	protected int mVisibleItems = DEF_VISIBLE_ITEMS;
	/**
	 * Pixels by which the items are moved from their rest position. Positive moves the items before
	 * the current one towards the middle.
	 */
	protected int mScrollingOffset;
	/**
	 * Views of the places around the current item; place i shows item mFirstItem + i, wrapped in
	 * cyclic mode. Null for an empty place.
	 */
	protected final List<View> mItems = new ArrayList<>();
	protected int mFirstItem;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private boolean mItemsInvalid = true;
	/**
	 * Item count and cyclic mode when mItems was built, to tell item views from empty ones.
	 */
	private int mBuiltCount;
	private boolean mBuiltCyclic;
	private final List<View> mRecycledItems = new ArrayList<>();
	private final List<View> mRecycledEmptyItems = new ArrayList<>();
	/**
	 * Only the parent given to the adapter when it inflates item views; never shown.
	 */
	private final FrameLayout mItemsParent;

	/**
	 * True from the scrolling-started to the scrolling-finished notification.
	 */
	private boolean mScrolling;
	/**
	 * True while the scroller brings mScrollingOffset to 0 without changing the current item.
	 */
	private boolean mJustifying;
	private final Scroller mScroller;
	private int mLastScrollerPosition;
	private float mDragRemainder;
	private final GestureDetector mGestureDetector;

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateItems();
		}

		@Override
		public void onInvalidated() {
			invalidateItems();
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// Fractions of a pixel are kept, so a slow drag moves the items as far as the finger.
			mDragRemainder -= getAxisValue(distanceX, distanceY);
			int delta = (int) mDragRemainder;
			mDragRemainder -= delta;
			doScroll(delta);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			mJustifying = false;
			mLastScrollerPosition = 0;
			mScroller.fling(0, 0, 0, Math.round(getAxisValue(velocityX, velocityY)), 0, 0,
					-MAX_FLING_DISTANCE, MAX_FLING_DISTANCE);
			postScrollStep();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int count = getItemsCount();
			if (getItemDimension() > 0 && count > 0) {
				int index = mCurrentItem + getItemOffsetAt(e);
				if (mCyclic) {
					index = wrap(index, count);
				}
				if (index >= 0 && index < count) {
					for (OnWheelClickedListener listener : mClickingListeners) {
						listener.onItemClicked(AbstractWheel.this, index);
					}
				}
			}
			return true;
		}
	};

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (!mScroller.computeScrollOffset()) {
				return;
			}
			int position = mScroller.getCurrY();
			int delta = position - mLastScrollerPosition;
			mLastScrollerPosition = position;
			if (mJustifying) {
				mScrollingOffset += delta;
				invalidate();
			} else if (delta != 0) {
				doScroll(delta);
			}
			if (mScroller.isFinished()) {
				onScrollerFinished();
			} else {
				postOnAnimation(this);
			}
		}
	};

	public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mItemsParent = new FrameLayout(context);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * Size of one item along the wheel in pixels, 0 before the wheel is measured.
	 */
	protected abstract int getItemDimension();

	/**
	 * Picks the component along the wheel of a distance or velocity.
	 */
	protected abstract float getAxisValue(float x, float y);

	/**
	 * Number of items from the current item to the item under the event, negative before it.
	 */
	protected abstract int getItemOffsetAt(MotionEvent event);

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (mViewAdapter != null) {
			mViewAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mViewAdapter = viewAdapter;
		if (mViewAdapter != null) {
			mViewAdapter.registerDataSetObserver(mDataObserver);
		}
		// The views came from the previous adapter and are not handed to the new one.
		mItems.clear();
		mRecycledItems.clear();
		mRecycledEmptyItems.clear();
		invalidateItems();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index the current item. Outside 0 to count - 1 the index is wrapped in cyclic mode and
	 * ignored otherwise. Animated, the current item changes at once and the wheel then scrolls
	 * from where it was to the new item.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			index = wrap(index, count);
		}
		if (index == mCurrentItem) {
			return;
		}
		int itemDimension = getItemDimension();
		if (animated && itemDimension > 0) {
			int steps = index - mCurrentItem;
			if (mCyclic) {
				// the shorter way round
				if (steps > count / 2) {
					steps -= count;
				} else if (steps < -count / 2) {
					steps += count;
				}
			}
			// The items stay where they are on screen until the scroller moves them.
			mScrollingOffset += steps * itemDimension;
			changeCurrentItem(index);
			startScrolling();
			justify();
		} else {
			stopScroller();
			mScrollingOffset = 0;
			changeCurrentItem(index);
			finishScrolling();
		}
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidateItems();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A scroll view or pager around the wheel must not take the drag over.
			getParent().requestDisallowInterceptTouchEvent(true);
			stopScroller();
			mDragRemainder = 0;
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// Without a fling the wheel settles on the nearest item as soon as it is let go.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			onScrollerFinished();
		}
		return true;
	}

	protected boolean isScrolling() {
		return mScrolling;
	}

	/**
	 * Makes mItems hold the views for the places that can be seen at the current offset, with one
	 * place to spare at each end. Views of the previous places are handed back to the adapter.
	 */
	protected void buildItems() {
		int itemDimension = getItemDimension();
		int shift = itemDimension > 0 ? mScrollingOffset / itemDimension : 0;
		int first = mCurrentItem - shift - mVisibleItems / 2 - 1;
		int last = mCurrentItem - shift + mVisibleItems / 2 + 1;
		if (!mItemsInvalid && first == mFirstItem && mItems.size() == last - first + 1) {
			return;
		}
		for (int i = 0; i < mItems.size(); i++) {
			View view = mItems.get(i);
			if (view != null) {
				(isItem(mFirstItem + i, mBuiltCount, mBuiltCyclic) ? mRecycledItems : mRecycledEmptyItems).add(view);
			}
		}
		mItems.clear();
		int count = getItemsCount();
		if (count > 0) {
			for (int index = first; index <= last; index++) {
				if (isItem(index, count, mCyclic)) {
					mItems.add(mViewAdapter.getItem(wrap(index, count), takeLast(mRecycledItems), mItemsParent));
				} else {
					mItems.add(mViewAdapter.getEmptyItem(takeLast(mRecycledEmptyItems), mItemsParent));
				}
			}
		}
		mFirstItem = first;
		mBuiltCount = count;
		mBuiltCyclic = mCyclic;
		mItemsInvalid = false;
	}

	private int getItemsCount() {
		return mViewAdapter != null ? mViewAdapter.getItemsCount() : 0;
	}

	private void invalidateItems() {
		int count = getItemsCount();
		if (mCurrentItem >= count && mCurrentItem > 0) {
			changeCurrentItem(count > 0 && mCyclic ? wrap(mCurrentItem, count) : Math.max(count - 1, 0));
		}
		mItemsInvalid = true;
		requestLayout();
		invalidate();
	}

	private void changeCurrentItem(int index) {
		int oldIndex = mCurrentItem;
		mCurrentItem = index;
		mItemsInvalid = true;
		invalidate();
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, oldIndex, index);
		}
	}

	/**
	 * Moves the items by delta pixels and makes the item nearest the middle current. Without cyclic
	 * mode the wheel stops at the first and last item.
	 */
	private void doScroll(int delta) {
		int itemDimension = getItemDimension();
		int count = getItemsCount();
		if (itemDimension <= 0 || count == 0) {
			return;
		}
		mScrollingOffset += delta;
		int shift = Math.round((float) mScrollingOffset / itemDimension);
		int position = mCurrentItem - shift;
		int offset = mScrollingOffset - shift * itemDimension;
		if (mCyclic) {
			position = wrap(position, count);
		} else if (position < 0 || position == 0 && offset > 0) {
			position = 0;
			offset = 0;
			mScroller.forceFinished(true);
		} else if (position > count - 1 || position == count - 1 && offset < 0) {
			position = count - 1;
			offset = 0;
			mScroller.forceFinished(true);
		}
		mScrollingOffset = offset;
		if (position != mCurrentItem) {
			changeCurrentItem(position);
		} else {
			invalidate();
		}
	}

	private void onScrollerFinished() {
		if (mJustifying || mScrollingOffset == 0) {
			mJustifying = false;
			mScrollingOffset = 0;
			finishScrolling();
		} else {
			justify();
		}
	}

	/**
	 * Scrolls the items back to offset 0, so the current item comes to rest in the middle.
	 */
	private void justify() {
		mJustifying = true;
		mLastScrollerPosition = 0;
		mScroller.startScroll(0, 0, 0, -mScrollingOffset, SCROLL_DURATION);
		postScrollStep();
	}

	private void postScrollStep() {
		removeCallbacks(mScrollStep);
		postOnAnimation(mScrollStep);
	}

	private void stopScroller() {
		removeCallbacks(mScrollStep);
		mScroller.forceFinished(true);
		mJustifying = false;
	}

	private void startScrolling() {
		if (!mScrolling) {
			mScrolling = true;
			invalidate();
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		invalidate();
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	private static boolean isItem(int index, int count, boolean cyclic) {
		return count > 0 && (cyclic || index >= 0 && index < count);
	}

	private static int wrap(int index, int count) {
		return (index % count + count) % count;
	}

	private static View takeLast(List<View> views) {
		return views.isEmpty() ? null : views.remove(views.size() - 1);
	}
}
