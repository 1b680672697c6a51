/*
 * Two side-by-side cyclic wheels for picking a time of day: hours 00 to 23, and minutes in steps
 * of 1, 5 or 10 chosen by flags. initView derives the step, refills the shared label lists,
 * recreates both wheels and hands off to initAdapter, which selects the current clock time;
 * setFlags reruns that whole path. setTime and getTime convert between a clock time and item
 * indexes. The hour index is the hour itself, and the minute index is the minute divided by the
 * step, rounded up.
 */
package eu.quatavan.widget.wheel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import eu.quatavan.R;
import eu.quatavan.widget.wheel.WheelVerticalView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class WheelTimeView extends LinearLayout {
    /**
     * Values are bit masks; the 1-minute flag is zero, so it means neither of the other bits is
     * set.
     */
    public static final int FLAG_1_MINUTE_THRESHOLD = 0x0;
    public static final int FLAG_5_MINUTES_THRESHOLD = 0x1;
    public static final int FLAG_10_MINUTES_THRESHOLD = 0x2;

    private WheelVerticalView mHour;
    private WheelCalendarView.StringArrayAdapter mHourAdapter;
    private WheelVerticalView mMinute;
    private WheelCalendarView.StringArrayAdapter mMinuteAdapter;

    private int mMinuteStep = 1;

    /**
     * The minute step defaults to 5 until setFlags changes it.
     */
    private int mFlags = FLAG_5_MINUTES_THRESHOLD;

    /**
     * Static, so shared by every instance; each initView clears and refills them and copies
     * them into its own adapters.
     */
    static final List<String> hours = new ArrayList<>();
    static final List<String> minutes = new ArrayList<>();


    public WheelTimeView(Context context) {
        this(context, null);
    }

    public WheelTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Wheels and adapters are created before the attributes are read, because the loop below
        // styles those adapters.
        initView();

        // handle attributes
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WheelTimeView, defStyle, 0);
        try {
            int attributesCount = attributes.getIndexCount();
            for (int i = 0; i < attributesCount; i++) {
                int index = attributes.getIndex(i);
                switch (index) {
                    case 0:
                        int textSize = attributes.getDimensionPixelSize(index, -1);
                        if (textSize != -1) {
                            mHourAdapter.setTextSize(textSize);
                            mMinuteAdapter.setTextSize(textSize);
                        }
                        break;
                    case 1:
                        ColorStateList colorStateList = attributes.getColorStateList(index);
                        if (colorStateList != null) {
                            mHourAdapter.setTextColor(colorStateList.getDefaultColor());
                            mMinuteAdapter.setTextColor(colorStateList.getDefaultColor());
                        }
                        break;
                    case 2:
                        // A false value for the third attribute turns highlighting off on both
                        // adapters by passing -1.
                        if (!attributes.getBoolean(index, true)) {
                            mHourAdapter.setHighlighted(-1);
                            mMinuteAdapter.setHighlighted(-1);
                        }
                    default:
                        break;
                }
            }
        } finally {
            attributes.recycle();
        }
    }

    public void setFlags(int flags) {
        this.mFlags = flags;
        // This rebuilds the wheels and adapters, so both wheels jump to the current clock time.
        // The new adapters start without the text size, colour or highlight changes made in the
        // constructor.
        initView();
    }

    private void initView() {
        // 10 is tested before 5, so flags with both bits give a 10-minute step; with neither bit
        // set the step is 1.
        mMinuteStep = (mFlags & FLAG_10_MINUTES_THRESHOLD) > 0 ? 10 : (mFlags & FLAG_5_MINUTES_THRESHOLD) > 0 ? 5 : 1;

        hours.clear();
        for (int i = 0; i <= 23; i++) {
            hours.add(String.format(Locale.getDefault(), "%02d", i));
        }
        minutes.clear();
        // Each step used divides 60 evenly, giving 60, 12 or 6 labels, e.g. 00, 05 ... 55 for step
        // 5.
        for (int i = 0; i <= 59; i += mMinuteStep) {
            minutes.add(String.format(Locale.getDefault(), "%02d", i));
        }

        setOrientation(LinearLayout.HORIZONTAL);

        // drop the wheels of a previous initialization before adding new ones
        removeAllViews();

        mHour = new WheelVerticalView(getContext());
        mHour.setCyclic(true);
        mMinute = new WheelVerticalView(getContext());
        mMinute.setCyclic(true);

        // Zero width with weight 1 gives each wheel half the row.
        addView(mHour, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mMinute, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));


        initAdapter();
    }

    private void initAdapter() {
        Calendar calendar = GregorianCalendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        // Rounding the minute up can roll into the next hour, e.g. 9:58 with step 5 starts the
        // wheels at 10:00.
        int hour = carryHour(calendar.get(Calendar.HOUR_OF_DAY), minute);

        mHourAdapter = new WheelCalendarView.StringArrayAdapter(getContext(), hours.toArray(new String[hours.size()]), hourToIndex(hour));
        mHour.setViewAdapter(mHourAdapter);
        mHour.setCurrentItem(hourToIndex(hour));

        mMinuteAdapter = new WheelCalendarView.StringArrayAdapter(getContext(), minutes.toArray(new String[minutes.size()]), minuteToIndex(minute));
        mMinute.setViewAdapter(mMinuteAdapter);
        mMinute.setCurrentItem(minuteToIndex(minute));
    }

    private int hourToIndex(int hour) {
        return hour;
    }

    private int minuteToIndex(int minute) {
        // Rounds up to the next step, e.g. minute 7 with step 5 gives ceil(1.4) = 2, which is
        // label "10". Past the last label it wraps to 0, and carryHour advances the hour.
        return (int) Math.ceil((double) minute / mMinuteStep) % (60 / mMinuteStep);
    }

    /**
     * Wraps at midnight, e.g. 23:58 with step 5 gives hour 0; minute 0 itself maps to index 0
     * without advancing the hour.
     */
    private int carryHour(int hour, int minute) {
        // A minute past 0 wraps to index 0 only when it rounds up past the last label.
        return minute > 0 && minuteToIndex(minute) == 0 ? (hour + 1) % 24 : hour;
    }

    /**
     * Only the date's hour and minute in the default time zone are used; the rest of the date is
     * dropped.
     */
    public void setTime(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);

        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * The minute is rounded up to the step as in minuteToIndex; the hour is used as the index,
     * advanced by one when the minute rounds up past the last label.
     */
    public void setTime(int hour, int minute) {
        mHour.setCurrentItem(hourToIndex(carryHour(hour, minute)));
        mMinute.setCurrentItem(minuteToIndex(minute));
    }

    public Date getTime() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.clear(Calendar.DAY_OF_MONTH);
        calendar.clear(Calendar.MONTH);
        calendar.clear(Calendar.YEAR);

        // The hour index is the hour, and the minute is the index times the step, e.g. index 6
        // with step 5 gives minute 30.
        calendar.set(Calendar.HOUR_OF_DAY, mHour.getCurrentItem());
        calendar.set(Calendar.MINUTE, mMinute.getCurrentItem() * mMinuteStep);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        return calendar.getTime();
    }

    public String getTimeString() {
        // Built from this view's own hour and minute step, e.g. "07:30".
        return String.format(Locale.getDefault(), "%02d:%02d", mHour.getCurrentItem(), mMinute.getCurrentItem() * mMinuteStep);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // ViewGroup does not pass the enabled state on to its children, so both wheels are set
        // explicitly.
        super.setEnabled(enabled);
        mHour.setEnabled(enabled);
        mMinute.setEnabled(enabled);
    }
}
