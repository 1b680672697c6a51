/*
 * Shows text in which a placeholder token is replaced by a relative date-time or time string for a
 * stored timestamp, and keeps that string current. Each instance registers with one shared static
 * updater when it is constructed. The updater runs on the main looper every ten seconds and calls
 * refresh on each live view. refresh re-runs setText with the saved pattern, so the token is
 * substituted again from the unreplaced text each time.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.IconTextView;
import android.widget.TextView;

import eu.quatavan.util.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimeTextView extends IconTextView {
	/**
	 * Timestamp in milliseconds that is substituted into the pattern; it is 0 until setTimeMills
	 * is called.
	 */
	private long mTimeMills;
	private CharSequence mPattern;
	public static final String DATETIME_PATTERN = "{ttv_datetime}";
	public static final String TIME_PATTERN = "{ttv_time}";

	/**
	 * Built when the class is initialized, and its constructor queues the first update, so the
	 * ten-second cycle starts with the first TimeTextView.
	 */
	private static final TimeTextViewUpdater mUpdater = new TimeTextViewUpdater();

	public TimeTextView(Context context) {
		super(context);
		init();
	}
	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Held by weak reference, so registering does not keep the view alive. Entries are dropped
		// from the list on the next refresh pass after collection.
		mUpdater.add(this);
	}

	public void setTimeMills(long timeMills) {
		mTimeMills = timeMills;
		refresh();
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// The raw text is kept before substitution so later refreshes still find the token.
		// DATETIME_PATTERN is checked first, so only one token kind is replaced, with every
		// occurrence of it.
		mPattern = text;
		if (mPattern != null && mPattern.toString().indexOf(DATETIME_PATTERN) != -1) {
			text = mPattern.toString().replace(DATETIME_PATTERN, DateUtils.getRelativeDateTimeString(mTimeMills, true));
		} else
		if (mPattern != null && mPattern.toString().indexOf(TIME_PATTERN) != -1) {
			text = mPattern.toString().replace(TIME_PATTERN, DateUtils.getRelativeTimeSpanString(mTimeMills));
		}
		super.setText(text, type);
	}

	public void refresh() {
		setText(mPattern);
	}

	private static class TimeTextViewUpdater implements Runnable {
		/**
		 * 1000 * 10 gives 10,000 ms, so the views refresh every ten seconds.
		 */
		private static final int UPDATE_DELAY = 1000 * 10;
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final List<WeakReference<TimeTextView>> mChilds = new ArrayList<WeakReference<TimeTextView>>();

		public TimeTextViewUpdater() {
			scheduleNextUpdate();
		}

		public void scheduleNextUpdate() {
			// Removing pending callbacks first keeps at most one run of this updater queued.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, UPDATE_DELAY);
		}

		protected void add(TimeTextView child) {
			mChilds.add(new WeakReference<TimeTextView>(child));
		}

		@Override
		public void run() {
			for (Iterator<WeakReference<TimeTextView>> it = mChilds.iterator(); it.hasNext();) {
				TimeTextView view = it.next().get();
				// drop views that have already been garbage collected
				if (view != null) {
					view.refresh();
				} else {
					it.remove();
				}
			} 
			scheduleNextUpdate();
		}
	}
}
