/*
 * A horizontal date picker made of three vertical wheels for day, month and year. Month and year
 * wheel changes reach onChanged, which calls updateDays to rebuild the day wheel for the chosen
 * month and clamp the selected day to its length. The year wheel spans ten years either side of
 * the current year, so setDate, getDate and updateDays convert between wheel positions and real
 * years with an offset of mNumYears. The nested adapters render bold rows and color the row whose
 * index equals a fixed highlighted index.
 */
package eu.quatavan.widget.wheel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.quatavan.widget.wheel.AbstractWheel;
import eu.quatavan.widget.wheel.OnWheelChangedListener;
import eu.quatavan.widget.wheel.WheelVerticalView;
import eu.quatavan.widget.wheel.adapters.ArrayWheelAdapter;
import eu.quatavan.widget.wheel.adapters.NumericWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WheelCalendarView extends LinearLayout implements OnWheelChangedListener {

	/**
	 * Layout weights in day, month, year order; WEIGHTS_WEEKDAYS applies while mShowWeekdays is
	 * true.
	 */
	private static final float[] WEIGHTS = { 1.2F, 0.8F, 1.0F };
	private static final float[] WEIGHTS_WEEKDAYS = { 1.0F, 0.8F, 1.0F };

	private WheelVerticalView mDay;
	private WheelVerticalView mMonth;
	private WheelVerticalView mYear;
	/**
	 * Position i of the year wheel stands for year mCurrentYear - 10 + i, so position 10 is the
	 * current year.
	 */
	final static int mNumYears = 10;

	/**
	 * Month names in Calendar.MONTH order, so a month wheel index equals the Calendar month value.
	 */
	final static String[] months = new String[] { "Styczeń", "Luty", "Marzec", "Kwiecień",
			"Maj", "Czerwiec", "Lipiec", "Sierpień",
			"Wrzesień", "Październik", "Listopad", "Grudzień" };
	/**
	 * Indexed by DAY_OF_WEEK - 1, so Calendar.SUNDAY (1) maps to entry 0.
	 */
	final static String[] weekdays = new String[] { "Nd", "Pn", "Wt", "Śr", "Cz", "Pt", "So" };
	private Calendar mCalendar;
	/**
	 * Year and month at construction; they fix the highlighted rows and the year offset that
	 * getDate uses.
	 */
	private int mCurrentYear;
	private int mCurrentMonth;
	private final Context mContext;

	private boolean mShowWeekdays = true;

	public WheelCalendarView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public WheelCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public WheelCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	private void initView() {
		setOrientation(HORIZONTAL);

		// Set current date
		mCalendar =  GregorianCalendar.getInstance();
		mCurrentYear = mCalendar.get(Calendar.YEAR);
		mCurrentMonth = mCalendar.get(Calendar.MONTH);

		// Create the wheel views
		mMonth = new WheelVerticalView(mContext);
		mYear = new WheelVerticalView(mContext);
		mDay = new WheelVerticalView(mContext);

		// Add Wheel views to layout
		float weights[] = (mShowWeekdays) ? WEIGHTS_WEEKDAYS : WEIGHTS;
		addView(mDay, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weights[0]));
		addView(mMonth, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weights[1]));
		addView(mYear, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weights[2]));

		// The current month index is both the highlighted row and the starting selection.
		mMonth.setViewAdapter(new StringArrayAdapter(mContext, months, mCurrentMonth));
		mMonth.setCurrentItem(mCurrentMonth);
		mMonth.addChangingListener(this);

		mYear.setViewAdapter(new DateNumericAdapter(mContext, mCurrentYear - mNumYears, mCurrentYear + mNumYears, mNumYears));
		// This always evaluates to mNumYears, the position of the current year.
		mYear.setCurrentItem(mCurrentYear - (mCurrentYear - mNumYears));
		mYear.addChangingListener(this);

		// Days
		updateDays();
		mDay.setCurrentItem(mCalendar.get(Calendar.DAY_OF_MONTH) - 1);
	}

	public void setDate(Date date) {
		Calendar calendar =  GregorianCalendar.getInstance();
		calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		setDate(year, month, day);
	}

	public void setDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);

		// The offset uses the year at call time; a year more than 10 from it gives a position
		// outside the wheel's range.
		mYear.setCurrentItem(year - (curYear - mNumYears));
		mMonth.setCurrentItem(month - 1);
		mDay.setCurrentItem(day - 1);
		// Runs after all three positions are set so that the day list matches the new month and
		// the day is clamped, e.g. day 31 with April becomes 30.
		updateDays();
	}

	public Date getDate() {
		Calendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Position to year: with mCurrentYear Y, position 12 gives Y + 2.
		calendar.set(Calendar.YEAR, mCurrentYear - mNumYears + mYear.getCurrentItem());
		calendar.set(Calendar.MONTH, mMonth.getCurrentItem());
		calendar.set(Calendar.DAY_OF_MONTH, mDay.getCurrentItem() + 1);
		return calendar.getTime();
	}
	public String getDateString() {
		SimpleDateFormat simpleDate =  new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		return simpleDate.format(getDate());
	}

	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		// Registered on the month and year wheels only, so changes on the day wheel do not rebuild
		// the list.
		updateDays();
	}

	public void setRangeYear(int fromYear, int toYear) {

	}

	/**
	 * Rebuilds the day wheel for the selected year and month and returns a Calendar set to the
	 * selected day, with its time fields left at the current time.
	 */
	public Calendar updateDays() {
		Calendar calendar =  Calendar.getInstance();
		// Today's day of month becomes the highlighted row in whatever month is shown.
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Start from the first day so that switching to a shorter month does not roll over
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + (mYear.getCurrentItem() - mNumYears));
		calendar.set(Calendar.MONTH, mMonth.getCurrentItem());

		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Clamps the selection: with day 31 selected and a 30-day month, curPos is 30 and the
		// index is 29.
		int curPos = Math.min(maxDays, mDay.getCurrentItem() + 1);

		if (mShowWeekdays) {
			String[] daysOfWeek = new String[maxDays];
			for (int i = 0; i < maxDays; i++) {
				// Set day
				calendar.set(Calendar.DAY_OF_MONTH, i + 1);

				// Format string
				int wdayIndex = calendar.get(Calendar.DAY_OF_WEEK);
				String wday = weekdays[wdayIndex - 1];
				// Labels look like "Pn 3": weekday, a space, then the day number;
				// WeekdaysArrayAdapter relies on that first space.
				String str = String.format(Locale.getDefault(), "%s %d", wday, i + 1);

				daysOfWeek[i] = str;
			}
			mDay.setViewAdapter(new WeekdaysArrayAdapter(mContext, daysOfWeek, curDay - 1));
		} else {
			// Without weekdays, the rows are plain numbers from 1 to the month length.
			mDay.setViewAdapter(new DateNumericAdapter(mContext, 1, maxDays, curDay - 1));
		}
		mDay.setCurrentItem(curPos - 1, true);

		// Move the calendar to the selected day
		calendar.set(Calendar.DAY_OF_MONTH, curPos);
		return calendar;
	}

	/**
	 * Only the day wheel's weight changes; the month and year wheels keep theirs.
	 */
	public void setShowWeekdays(boolean showWeekdays) {
		mShowWeekdays = showWeekdays;
		float weights[] = (mShowWeekdays) ? WEIGHTS_WEEKDAYS : WEIGHTS;
		mDay.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weights[0]));
		updateDays();
	}

	public static class StringArrayAdapter extends ArrayWheelAdapter<String> {
		int highlighted;
		int current;

		public StringArrayAdapter(Context context, String[] items, int highlighted) {
			super(context, items);
			this.highlighted = highlighted;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// current holds the index last passed to getItem, so only the highlighted index gets
			// the fixed highlight color, while every row is bold.
			if (current == highlighted) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			// Stored before delegating so that configureTextView, when it runs during the super
			// call, sees this row's index.
			current = index;
			return super.getItem(index, convertView, parent);
		}

		public void setHighlighted(int highlighted) {
			this.highlighted = highlighted;
		}
	}

	public static class WeekdaysArrayAdapter extends StringArrayAdapter {
		public WeekdaysArrayAdapter(Context context, String[] items, int highlighted) {
			super(context, items, highlighted);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			String text = view.getText().toString();
			int space = text.indexOf(" ");
			if (space != -1) {
				// The text before the first space is wrapped in a grey font tag; e.g. "Pn 3" shows
				// Pn in grey and 3 in the row's own color.
				view.setText(Html.fromHtml(String.format("<font color=\"#7A7A7A\">%s</font> %s", text.substring(0, space), text.substring(space + 1))));
			}
		}
	}

	public static class DateNumericAdapter extends NumericWheelAdapter {
		int highlighted;
		int current;

		public DateNumericAdapter(Context context, int minValue, int maxValue, int highlighted) {
			super(context, minValue, maxValue);
			this.highlighted = highlighted;
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// Same highlighting as StringArrayAdapter, applied to numeric rows; highlighted is a
			// position, such as 10 for the current year.
			if (current == highlighted) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			current = index;
			return super.getItem(index, convertView, parent);
		}

		public void setHighlighted(int highlighted) {
			this.highlighted = highlighted;
		}
	}
}
