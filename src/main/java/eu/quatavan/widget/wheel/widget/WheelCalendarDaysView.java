/*
 * A vertical wheel for picking one day from today through the next 90 days, backed by a
 * DayWheelAdapter. The constructor applies default divider styling. It then reads XML attributes
 * for the weekday mask, row layout, text colors and divider, builds the adapter and selects today.
 * setDate, getDate and the setters all delegate to that adapter, which owns the list of dates.
 */
package eu.quatavan.widget.wheel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import eu.quatavan.R;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.widget.wheel.WheelVerticalView;
import eu.quatavan.widget.wheel.adapters.DayWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WheelCalendarDaysView extends WheelVerticalView {
	private static final String TAG = WheelCalendarDaysView.class.getCanonicalName();

	private static final int DEF_SELECTION_ACTIVE_ALPHA = 100;
	private static final int DEF_SELECTION_DIMMED_ALPHA = 255;
	private static final int DEF_SELECTION_DIVIDER_DRAWABLE = R.drawable.divider_dark_gradient_horizontal;
	private static final int DEF_SELECTION_DIVIDER_HEIGHT_DP = 1;
	private static final int NUM_DAYS_FORWARD = 90;

	private DayWheelAdapter mAdapter;

	public WheelCalendarDaysView(Context context) {
		this(context, null);
	}

	public WheelCalendarDaysView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelCalendarDaysView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Calendar startDay = GregorianCalendar.getInstance();

		Calendar endDay = (Calendar) startDay.clone();
		// The adapter's last day is exclusive, so with all days enabled the wheel lists 90 days
		// starting today.
		endDay.add(Calendar.DAY_OF_MONTH, NUM_DAYS_FORWARD);

		// Defaults are set before the attributes are read so that a selectionDividerDrawable
		// attribute can replace the divider.
		setSelectionDivider(getResources().getDrawable(DEF_SELECTION_DIVIDER_DRAWABLE));
		setSelectionDividerActiveAlpha(DEF_SELECTION_ACTIVE_ALPHA);
		setSelectionDividerDimmedAlpha(DEF_SELECTION_DIMMED_ALPHA);
		setSelectionDividerHeight(DisplayHelper.dip(DEF_SELECTION_DIVIDER_HEIGHT_DP));

		TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.WheelCalendarDaysView, defStyle, 0);
		try {
			int daysMask = attrsArray.getInteger(R.styleable.WheelCalendarDaysView_daysMask, 0x7F);

			// -1 means no itemRes attribute was given, which selects the adapter's own row layout.
			int itemRes = attrsArray.getResourceId(R.styleable.WheelCalendarDaysView_itemRes, -1);
			if (itemRes != -1) {
				mAdapter = new DayWheelAdapter(getContext(), itemRes, startDay, endDay, daysMask);
			} else {
				mAdapter = new DayWheelAdapter(getContext(), startDay, endDay, daysMask);
			}

			ColorStateList colorStates;
			if ((colorStates = attrsArray.getColorStateList(R.styleable.WheelCalendarDaysView_itemTextColor)) != null) {
				// Only the default color of each ColorStateList is used.
				mAdapter.setTextColor(colorStates.getDefaultColor());
			}
			if ((colorStates = attrsArray.getColorStateList(R.styleable.WheelCalendarDaysView_todayTextColor)) != null) {
				mAdapter.setTextColorToday(colorStates.getDefaultColor());
			}
			if ((colorStates = attrsArray.getColorStateList(R.styleable.WheelCalendarDaysView_disabledTextColor)) != null) {
				mAdapter.setTextColorDisabled(colorStates.getDefaultColor());
			}
			Drawable dividerDrawable;
			if ((dividerDrawable = attrsArray.getDrawable(R.styleable.WheelCalendarDaysView_selectionDividerDrawable)) != null) {
				setSelectionDivider(dividerDrawable);
			}
		} finally {
			attrsArray.recycle();
		}

		Log.d(TAG, "initView: fromDate=" + DateUtils.format(startDay.getTime()) + ", toDate=" + DateUtils.format(endDay.getTime()));
		super.setViewAdapter(mAdapter);
		// When today's weekday is masked out, getTodayIndex returns -1 and that value is passed on
		// unchanged.
		setCurrentItem(mAdapter.getTodayIndex());
	}

	public void setDate(Date date) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		// Dates outside the range, or removed by the mask, leave the selection unchanged.
		if (mAdapter.isValid(calendar)) {
			// isValid has already ruled out the range case, so getItemIndex cannot throw here and
			// only -1 remains to check.
			int index = mAdapter.getItemIndex(calendar);
			if (index != -1) {
				setCurrentItem(index);
			}
		}
	}

	public void setDateValidator(DayWheelAdapter.DateValidator validator) {
		mAdapter.setValidator(validator);
	}

	/**
	 * Rebuilds the adapter's list without moving the wheel's current index, so the same index may
	 * now name a different date.
	 */
	public void setFirstDay(Calendar firstDay) {
		mAdapter.setFirstDay(firstDay);
	}

	/**
	 * Like setFirstDay, this rebuilds the list but leaves the current index where it was.
	 */
	public void setDaysMask(int daysMask) {
		mAdapter.setDaysMask(daysMask);
	}

	public Date getDate() {
		// Returns a copy so callers cannot change the adapter's stored date.
		return (Date) mAdapter.getItem(getCurrentItem()).clone();
	}

	public String getDateString() {
		// A new formatter is built on each call; it gives two-digit day and month and a four-digit
		// year.
		SimpleDateFormat simpleDate =  new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		return simpleDate.format(getDate());
	}
}
