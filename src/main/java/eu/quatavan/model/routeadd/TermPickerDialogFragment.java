/*
 * Shows a two-page dialog in which the user picks either one date with a time or a set of days
 * with a time, and hands the choice back in an Intent. The pager adapter builds each page, seeds
 * its wheels and checkboxes from the fragment arguments, and stores those views and the days limit
 * in fields. The positive button then reads the fields for whichever page is showing. The result
 * goes to the host activity, to the target fragment if there is one, and to the listener from
 * setResultListener if one is set.
 */
package eu.quatavan.model.routeadd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.util.DateUtils;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.wheel.adapters.DayWheelAdapter;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A dialog which uses a custom layout and a view pager adapter. Allows selecting hours, minutes and
 * days of the week as periodic time or date and time.
 */
public class TermPickerDialogFragment extends DialogFragment {
    private static final String TAG = TermPickerDialogFragment.class.getName();

    // return keys
    public static final String KEY_TYPE_INT = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_TYPE_INT";
    /**
     * Result keys: KEY_DATE_DATE carries the combined date and time of page 0, KEY_DAYS_INT
     * carries the day bitmask of page 1 and KEY_TIME_DATE its time. In the arguments,
     * KEY_DATE_DATE seeds page 0, KEY_DAYS_INT and KEY_TIME_DATE seed page 1, and KEY_TYPE_INT
     * picks the opening page.
     */
    public static final String KEY_DATE_DATE = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_DATE_DATE";
    public static final String KEY_DAYS_INT = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_DAYS_INT";
    public static final String KEY_TIME_DATE = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_TIME_DATE";

    // valid days, if only specific days are allowed for termins
    public static final String KEY_DAYS_LIMIT = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_DAYS_LIMIT";

    /**
     * Fallback day bitmask for page 1 when KEY_DAYS_INT is absent. 31 is binary 11111, so bits 0
     * to 4 are set and the first five day checkboxes start checked.
     */
    private static final int DEFAULT_DAYS = 31;
    /**
     * Page 0 is the single date and time page and page 1 the periodic days page. The pager index
     * is also the type written under KEY_TYPE_INT.
     */
    private static final int NUM_PAGES = 2;

    // views from the view pager
    private WheelTimeView mPeriodicTimeWheel;
    /**
     * One checkbox per bit of the day bitmask: index i stands for bit 1 << i.
     */
    private CheckBox mPeriodicDays[] = new CheckBox[7];

    private ViewPager mPager;
    private PreferenceManager.OnActivityResultListener mResultListener;

    private WheelCalendarDaysView mSetCalendarWheel;
    private WheelTimeView mSetTimeWheel;
    /**
     * Allowed-days bitmask from KEY_DAYS_LIMIT, in the same bit layout as the day checkboxes; -1
     * means no limit.
     */
    private int mDaysLimit = -1;
    /**
     * Set only when a limit is given. The calendar wheel on page 0 uses it, and the positive
     * button checks the final date against it.
     */
    private DayWheelAdapter.DateValidator mDateValidator;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog__datetime_picker_pager, null);

        PagerAdapter adapter = new TermPagerAdapter();
        mPager = view.findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        // With the limit equal to the page count, both pages are built up front, so the fields of
        // both pages are set before the positive button reads them.
        mPager.setOffscreenPageLimit(NUM_PAGES);
        if(getArguments() != null) {
            // KEY_TYPE_INT in the arguments chooses which page opens first; 0 when it is absent.
            mPager.setCurrentItem(getArguments().getInt(KEY_TYPE_INT, 0));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view).setTitle(R.string.choose_term)
            .setPositiveButton(R.string._ok, (dialog, id) -> {
                Date time;
                Intent intent = new Intent();
                // The page showing when OK is pressed decides which kind of term is returned.
                int type = mPager.getCurrentItem();
                switch(type) {
                    case 0:
                        Calendar cal1 = GregorianCalendar.getInstance();
                        // The day comes from the calendar wheel, and only hour and minute are
                        // taken from the time wheel. All other fields keep the calendar wheel's
                        // values.
                        cal1.setTime(mSetCalendarWheel.getDate());
                        Calendar cal2 = GregorianCalendar.getInstance();
                        cal2.setTime(mSetTimeWheel.getTime());
                        cal1.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                        cal1.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                        intent.putExtra(KEY_TYPE_INT, 0);
                        intent.putExtra(KEY_DATE_DATE, cal1.getTime());
                        // A date whose weekday falls outside the limit gets a toast, and no result
                        // is delivered.
                        if (mDateValidator != null && mDateValidator.isDisabled(cal1)) {
                            Toast.makeText(getActivity(), R.string.res_driver_not_going_that_day, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    case 1:
                        int days = 0x00000000;
                        for (int i = 0; i < 7; i++) {
                            if (mPeriodicDays[i].isChecked()) {
                                // Each checked box i sets bit i; for example, boxes 0 and 2
                                // checked give 1 | 4 = 5.
                                days = days | (0x00000001 << i);
                            }
                        }
                        time = new Date(mPeriodicTimeWheel.getTime().getTime());
                        intent.putExtra(KEY_TYPE_INT, 1);
                        intent.putExtra(KEY_DAYS_INT, days);
                        intent.putExtra(KEY_TIME_DATE, time);
                        // Every chosen bit must lie inside the limit. With limit 5 (bits 0 and 2)
                        // and days 3 (bits 0 and 1), 5 & 3 = 1, which differs from 3, so the
                        // choice is refused. No checked days gives 0, which always passes.
                        if (mDaysLimit != -1 && (mDaysLimit & days) != days) {
                            Toast.makeText(getActivity(), R.string.res_driver_not_going_that_day, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                }
                Log.d(TAG, "data: " + intent.getExtras());
                // The same Intent goes to the activity, to the target fragment with its request
                // code, and to the listener with request code 0.
                getActivity().setResult(Activity.RESULT_OK, intent);
                if(getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                if (mResultListener != null) {
                    mResultListener.onActivityResult(0, Activity.RESULT_OK, intent);
                }
                getDialog().dismiss();
            }).setNegativeButton(R.string._cancel, (dialog, id) -> {
                // Cancel only closes the dialog; no result is set.
                getDialog().cancel();
            });
        return builder.create();
    }

    /**
     * Optional extra receiver of the result. It is called only on OK with a choice that passes the
     * limit checks.
     */
    public void setResultListener(PreferenceManager.OnActivityResultListener resultListener) {
        mResultListener = resultListener;
    }

    /**
     * Fill the layouts with previous content, init checkbox styles etc.
     */
    private class TermPagerAdapter extends PagerAdapter {

        /**
         * Inflates the layout for the position, stores its views in the outer fragment's fields
         * and applies the arguments. The inflated view itself is returned as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = null;
            Bundle arguments = getArguments();

            switch (position) {
                case 0:
                    layout = inflater.inflate(R.layout.dialog__datetime_picker, container, false);
                    mSetTimeWheel = layout.findViewById(R.id.dialog_time_picker_wheel);
                    mSetCalendarWheel = layout.findViewById(R.id.dialog_day_picker_wheel);
                    if (arguments != null) {
                        Log.d(TAG, "inflating" + position + ": bundle=" + arguments);
                        try {
                            // One KEY_DATE_DATE seeds both wheels. If either setter throws, the
                            // wheels keep their own values; the days limit below still applies.
                            mSetTimeWheel.setTime((Date) arguments.getSerializable(KEY_DATE_DATE));
                            mSetCalendarWheel.setDate((Date) arguments.getSerializable(KEY_DATE_DATE));
                        } catch (NullPointerException | ClassCastException ignore) {
                        }
                        // An absent KEY_DAYS_LIMIT yields -1, which leaves the calendar wheel
                        // without a validator.
                        mDaysLimit = arguments.getInt(KEY_DAYS_LIMIT, -1);

                        if (mDaysLimit != -1) {
                            // The validator answers whether a date is disabled, so the weekday
                            // match is negated.
                            mDateValidator = date -> {
                                boolean valid = DateUtils.isWeekdayMatch(date, mDaysLimit);
                                return !valid;
                            };
                            mSetCalendarWheel.setDateValidator(mDateValidator);
                        }
                    }
                    break;
                case 1:
                    layout = inflater.inflate(R.layout.dialog__daystime_picker, container, false);
                    // Checkbox ids are looked up by name: dialog_days_day_1 to dialog_days_day_7
                    // for indices 0 to 6.
                    for (int i = 0; i < 7; i++) {
                        Resources res = layout.getContext().getResources();
                        int dayId = res.getIdentifier("dialog_days_day_" + (i + 1),
                            "id", layout.getContext().getPackageName());
                        mPeriodicDays[i] = layout.findViewById(dayId);
                        OtoButton.Style.apply(mPeriodicDays[i], OtoButton.Style.Type.DEFAULT);
                    }
                    mPeriodicTimeWheel = layout.findViewById(R.id.dialog_days_time_picker_wheel);
                    if (arguments != null) {
                        Log.d(TAG, "inflating" + position + ": bundle=" + arguments);
                        try {
                            mPeriodicTimeWheel.setTime((Date) arguments.getSerializable(KEY_TIME_DATE));
                        } catch (NullPointerException | ClassCastException ignore) {
                        }
                        // Read again here so the periodic page gets the limit whichever page is
                        // built first.
                        mDaysLimit = arguments.getInt(KEY_DAYS_LIMIT, -1);
                        if (mDaysLimit != -1) {
                            for (int i = 0; i < 7; i++) {
                                // Bit i of the limit enables checkbox i; for example, limit 5
                                // enables boxes 0 and 2 and disables the rest.
                                boolean enabled = (mDaysLimit & (0x00000001 << i)) > 0;
                                mPeriodicDays[i].setEnabled(enabled);
                            }
                        }
                        int days = arguments.getInt(KEY_DAYS_INT, DEFAULT_DAYS);
                        for (int i = 0; i < 7; i++) {
                            int theDay = 0x00000001 << i;
                            int checkedDays = days & theDay;
                            Log.d(TAG, "day" + i + "=" + checkedDays);
                            boolean checked = checkedDays > 0;
                            // Enabling runs first, so disabled boxes keep their inflated state and
                            // days outside the limit are never checked from the arguments.
                            if (mPeriodicDays[i].isEnabled()) {
                                mPeriodicDays[i].setChecked(checked);
                            }
                        }
                    }
                    break;
            }
            container.addView(layout, 0);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is removed; the outer fields keep pointing at it until the page is
            // built again.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are keyed by their own view, as returned from instantiateItem.
            return arg0 == arg1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for the two pages; any other position has no title.
            switch (position) {
                case 0:
                    return Base.getString(R.string.term_set);
                case 1:
                    return Base.getString(R.string.term_periodic);
            }
            return null;
        }
    }
}
