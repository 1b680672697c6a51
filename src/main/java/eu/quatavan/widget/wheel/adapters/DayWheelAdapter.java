/*
 * Supplies the day items of a wheel picker: dates from a first day up to, but excluding, a last
 * day, keeping only weekdays enabled in a seven-bit mask. init rebuilds that list and the index of
 * today whenever the range or mask changes. getItem binds each row to its date, with a today label
 * and separate colors for today and for dates a DateValidator disables. isValid and getItemIndex
 * map a calendar back to a row.
 */
package eu.quatavan.widget.wheel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.quatavan.R;
import eu.quatavan.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DayWheelAdapter extends AbstractWheelTextAdapter {
	private static final int COLOR_TODAY = 0xFF0000F0;
	private static final int COLOR_DISABLED = 0xFFBDC3C7;
	private static final String FORMAT_WEEKDAY = "EEE";
	private static final String FORMAT_DATE = "d MMM";
	private static final int RESOURCE_ID = R.layout.wheel_calendar_days_picker_day;

	private class ViewHolder {
		public TextView weekday;
		public TextView monthday;

		public ViewHolder(View parent) {
			weekday = (TextView) parent.findViewById(R.id.time2_weekday);
			monthday = (TextView) parent.findViewById(R.id.time2_monthday);
		}
	}

	public interface DateValidator {
		boolean isDisabled(Calendar date);
	}

	Calendar mFirstDay;
	Calendar mLastDay;
	Calendar mToday;

	List<Date> mItems;
	private int mColorToday = COLOR_TODAY;
	private int mColorDisabled = COLOR_DISABLED;
	DateValidator mValidator;
	/**
	 * Bit 0 is Monday through bit 6 Sunday; 0x7F keeps all seven days, 0x1F only Monday to Friday.
	 */
	int mDaysMask = 0x7F;
	/**
	 * Stays -1 when today lies outside the range or its weekday is masked out.
	 */
	int mTodayIdx = -1;

	public DayWheelAdapter(Context context, int resourceId, Calendar today, int daysBefore, int daysMask) {
		super(context, resourceId, 0);
		mToday = DateUtils.truncateToDate(today, false);

		mFirstDay = (Calendar) today.clone();
		// -daysBefore / 2 truncates toward zero: daysBefore 7 gives a first day 3 days back and a
		// last day 3 days ahead. In this constructor the last day keeps today's time of day.
		mFirstDay.add(Calendar.DAY_OF_MONTH, -daysBefore / 2);

		mLastDay = (Calendar) today.clone();
		mLastDay.add(Calendar.DAY_OF_MONTH, daysBefore / 2);

		mDaysMask = daysMask;

		init();
	}

	public DayWheelAdapter(Context context, int resourceId, Calendar firstDay, Calendar lastDay, int daysMask) {
		super(context, resourceId, 0);
		mToday = DateUtils.truncateToDate(GregorianCalendar.getInstance(), false);
		mFirstDay = DateUtils.truncateToDate(firstDay, false);
		mLastDay = DateUtils.truncateToDate(lastDay, false);
		mDaysMask = daysMask;
		// Calendar.compareTo returns 1 only when the first day is later; equal days are allowed
		// and yield an empty list.
		if (mFirstDay.compareTo(mLastDay) == 1) {
			throw new IllegalArgumentException("mFirstDay cannot be after mLastDay");
		}
		init();
	}

	public DayWheelAdapter(Context context, Calendar today, int daysBefore, int daysMask) {
		this(context, RESOURCE_ID, today, daysBefore, daysMask);
	}

	public DayWheelAdapter(Context context, Calendar firstDay, Calendar lastDay, int daysMask) {
		this(context, RESOURCE_ID, firstDay, lastDay, daysMask);
	}

	private void init() {
		mItems = new ArrayList<>();
		mTodayIdx = -1;

		Calendar currentDay = DateUtils.truncateToDate(mFirstDay, false);
		// Cloned so the day-by-day advance below does not alter the Calendar that truncateToDate
		// returned.
		currentDay = (Calendar) currentDay.clone();
		while (currentDay.before(mLastDay)) {
			// Bit 0 is Monday, bit 6 is Sunday
			int dayMask = 1 << ((currentDay.get(Calendar.DAY_OF_WEEK) + 5) % 7);
			// Example: Saturday has DAY_OF_WEEK 7, and (7 + 5) % 7 = 5, so it is kept only if bit
			// 0x20 is set.
			if ((mDaysMask & dayMask) == dayMask) {
				mItems.add(currentDay.getTime());
				// Today is matched by exact time equality, which is why mToday and currentDay both
				// pass through truncateToDate.
				if (currentDay.compareTo(mToday) == 0) {
					mTodayIdx = mItems.size() - 1;
				}
			}
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}

		setItemTextResource(R.id.time2_monthday);
		notifyDataChangedEvent();
	}

	/**
	 * Only the first day moves and the last day stays; a first day on or after it leaves no items,
	 * with no exception.
	 */
	public void setFirstDay(Calendar firstDay) {
		mFirstDay = DateUtils.truncateToDate(firstDay, false);
		init();
	}

	public void setDaysMask(int daysMask) {
		mDaysMask = daysMask;
		init();
	}

	public int getTodayIndex() {
		return mTodayIdx;
	}

	public void setValidator(DateValidator validator) {
		mValidator = validator;
	}

	public void setTextColorToday(int textColor) {
		mColorToday = textColor;
	}

	public void setTextColorDisabled(int textColor) {
		mColorDisabled = textColor;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = super.getItem(index, convertView, parent);

		if (convertView == null) {
			// The holder goes under a keyed tag, so the plain tag set below with the date text
			// does not overwrite it.
			view.setTag(R.id.tag_view_holder, new ViewHolder(view));
		}

		ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.tag_view_holder);

		// Set weekday and day of the month
		Calendar day = new GregorianCalendar();
		day.setTime(mItems.get(index));
		// Today's row shows the today string in place of a date and leaves the weekday line empty.
		if (index == mTodayIdx) {
			viewHolder.weekday.setText("");
			viewHolder.monthday.setText(R.string.today);
		} else {
			viewHolder.weekday.setText(DateUtils.format(FORMAT_WEEKDAY, day.getTime()));
			viewHolder.monthday.setText(DateUtils.format(FORMAT_DATE, day.getTime()));
		}

		viewHolder.monthday.setTextColor(getColor(day, index));

		// Set formatted date as tag
		view.setTag(DateUtils.format(FORMAT_DATE, day.getTime()));

		return view;
	}

	private int getColor(Calendar day, int index) {
		// A disabled date takes the disabled color even when it is today.
		if (mValidator != null && mValidator.isDisabled(day)) {
			return mColorDisabled;
		}
		return index == mTodayIdx ? mColorToday : getTextColor();
	}

	public Date getItem(int index) {
		return mItems.get(index);
	}

	@Override
	public int getItemsCount() {
		return mItems.size();
	}

	public boolean isValid(Calendar date) {
		Calendar rounded = DateUtils.truncateToDate(date, false);
		// The first day is inclusive and the last day exclusive, matching the items built in init.
		return !rounded.before(DateUtils.truncateToDate(mFirstDay, false)) && rounded.before(mLastDay);
	}

	/**
	 * Throws for dates outside the range and returns -1 for dates inside it whose weekday the mask
	 * removed; the search is linear over the items.
	 */
	public int getItemIndex(Calendar date) {
		if (!isValid(date)) {
			throw new IndexOutOfBoundsException();
		}

		date = DateUtils.truncateToDate(date, false);
		Date roundedDate = date.getTime();

		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).compareTo(roundedDate) == 0) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Row text is filled in getItem through the view holder, so the base text is empty.
		return "";
	}
}
