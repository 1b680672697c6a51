/*
 * A dialog that lets the user choose either a single date and time or a set of weekdays with a
 * time, shown as two pages of a ViewPager. Arguments pick the starting page and fill in the wheels
 * and checkboxes. OK reads whichever page is current, packs the choice into an Intent, and hands
 * it to the activity result, the target fragment and an optional listener, in that order, before
 * dismissing. Weekdays travel as a 7-bit mask, bit i for checkbox i.
 */
package eu.quatavan.model.routes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.util.ButtonHelper;
import eu.quatavan.util.OtoLocale;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TermPickerDialogFragment extends DialogFragment {

    /**
     * Page 0 is the single date, page 1 the periodic days; the index is also the KEY_TYPE_INT
     * value.
     */
    private static final int NUM_PAGES = 2;
    /**
     * 31 is binary 11111, bits 0–4, so without a stored mask the first five checkboxes are
     * checked.
     */
    private static final int DEFAULT_DAYS = 31;

    private static final String FORMAT_DATETIME = "dd-MM-yyyy HH:mm";
    private static final String FORMAT_TIME = "HH:mm";

    /**
     * Keys shared by arguments and result: KEY_DATE_* belong to page 0, and KEY_DAYS_* and
     * KEY_TIME_* to page 1.
     */
    public static final String KEY_TYPE_INT = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_TYPE_INT";
    public static final String KEY_DATE_DATE = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_DATE_DATE";
    public static final String KEY_DATE_STRING = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_DATE_STRING";
    public static final String KEY_DAYS_INT = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_DAYS_INT";
    public static final String KEY_DAYS_STRING = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_DAYS_STRING";
    public static final String KEY_TIME_DATE = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_TIME_DATE";
    public static final String KEY_TIME_STRING = TermPickerDialogFragment.class.getCanonicalName() + ".KEY_TIME_STRING";

    /**
     * Filled by the adapter when the pages are inflated and read by the OK handler.
     */
    private WheelCalendarDaysView mSetCalendarWheel;
    private WheelTimeView mSetTimeWheel;
    private ViewPager mPager;
    /**
     * Index i matches checkbox dialog_days_day_(i+1) and bit i of the mask.
     */
    private CheckBox mPeriodicDays[] = new CheckBox[7];
    private WheelTimeView mPeriodicTimeWheel;

    /**
     * An extra receiver that always gets request code 0.
     */
    private PreferenceManager.OnActivityResultListener mResultListener;


    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog__datetime_picker_pager, null);
        PagerAdapter adapter = new TermPagerAdapter();

        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        // With a limit of 2 and only two pages, both stay created, so the view fields never point
        // at a destroyed page.
        mPager.setOffscreenPageLimit(NUM_PAGES);
        if (getArguments()!=null) {
            mPager.setCurrentItem(getArguments().getInt(KEY_TYPE_INT, 0));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v)
                .setTitle(R.string.choose_term)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        switch (mPager.getCurrentItem()) {
                            case 0: {
                                // The date comes from the calendar wheel and only hour and minute
                                // from the time wheel; seconds and milliseconds stay as the
                                // calendar wheel's date had them.
                                Calendar result = GregorianCalendar.getInstance();
                                result.setTime(mSetCalendarWheel.getDate());
                                Calendar time = GregorianCalendar.getInstance();
                                time.setTime(mSetTimeWheel.getTime());
                                result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                                result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATETIME, Locale.getDefault());
                                data.putExtra(KEY_TYPE_INT, 0);
                                data.putExtra(KEY_DATE_DATE, result.getTime());
                                data.putExtra(KEY_DATE_STRING, sdf.format(result.getTime()));
                                break;
                            }
                            case 1: {
                                int days = 0;
                                // Example: checkboxes 0 and 2 checked give days = 1 | 4 = 5.
                                for (int i = 0; i < 7; i++) {
                                    if (mPeriodicDays[i].isChecked()) {
                                        days |= 1 << i;
                                    }
                                }
                                // A new Date object is put in the Intent, not the wheel's own
                                // instance.
                                Date result = new Date(mPeriodicTimeWheel.getTime().getTime());
                                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TIME, Locale.getDefault());
                                data.putExtra(KEY_TYPE_INT, 1);
                                data.putExtra(KEY_DAYS_INT, days);
                                data.putExtra(KEY_DAYS_STRING, OtoLocale.daysToString(days));
                                data.putExtra(KEY_TIME_DATE, result);
                                data.putExtra(KEY_TIME_STRING, sdf.format(result));
                                break;
                            }
                        }
                        Log.d("TermPickerDialogFragment", "data: "+data.getExtras());
                        // The activity result is set whether or not a target fragment exists.
                        getActivity().setResult(Activity.RESULT_OK, data);
                        if (getTargetFragment()!=null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        }
                        if (mResultListener!=null) {
                            mResultListener.onActivityResult(0, Activity.RESULT_OK, data);
                        }
                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel delivers no result to any receiver.
                        getDialog().cancel();
                    }
                }
                );
        return builder.create();
    }

    private class TermPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // Each page object is its own view.
            return container == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater =
                    (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            Bundle args = getArguments();
	        /*
	         * Static layout set by position in the ViewPager
	         */
            switch (position) {
                case 0: {
                    view = inflater.inflate(R.layout.dialog__datetime_picker, container,
                            false);
                    mSetTimeWheel = (WheelTimeView) view.findViewById(R.id.dialog_time_picker_wheel);
                    mSetCalendarWheel = (WheelCalendarDaysView) view
                            .findViewById(R.id.dialog_day_picker_wheel);
                    // The same KEY_DATE_DATE seeds both wheels; if setTime throws
                    // NullPointerException or ClassCastException, setDate is skipped and the
                    // wheels keep their defaults.
                    if (args!=null) {
                        Log.d("TermPickerDialogFragment", "inflating0: bundle="+args);
                        try {
                            mSetTimeWheel.setTime((Date)args.getSerializable(KEY_DATE_DATE));
                            mSetCalendarWheel.setDate((Date)args.getSerializable(KEY_DATE_DATE));
                        } catch (NullPointerException|ClassCastException ignored) {}
                    }
                    break;
                }
                case 1: {
                    view = inflater.inflate(R.layout.dialog__daystime_picker, container, false);
                    for (int i=0; i<7; i++) {
                        // Checkbox ids are looked up by name at runtime, dialog_days_day_1 to
                        // dialog_days_day_7.
                        int id = view.getContext().getResources().getIdentifier(
                                "dialog_days_day_"+(i+1), "id", view.getContext().getPackageName());
                        mPeriodicDays[i] = (CheckBox)view.findViewById(id);
                        ButtonHelper.configureButton(mPeriodicDays[i], ButtonHelper.Type.DEFAULT);
                    }
                    mPeriodicTimeWheel = (WheelTimeView) view.findViewById(R.id.dialog_days_time_picker_wheel);
                    if (args!=null) {
                        Log.d("TermPickerDialogFragment", "inflating1: bundle="+args);
                        try {
                            mPeriodicTimeWheel.setTime((Date)args.getSerializable(KEY_TIME_DATE));
                        } catch (NullPointerException|ClassCastException ignored) {}
                        // << binds tighter than &, so each test is (1 << i) & days; with the
                        // default 31, boxes 0–4 are checked and boxes 5 and 6 are not.
                        int days = args.getInt(KEY_DAYS_INT, DEFAULT_DAYS);
                        for (int i=0; i<7; i++) {
                            Log.d("TermPickerDialogFragment", "day"+i+"="+(1<<i&days));
                            boolean z = (1<<i&days)>0;
                            mPeriodicDays[i].setChecked(z);
                        }
                    }
                    break;
                }
            }

            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get a null title.
            String string = null;
            switch (position) {
                case 0:
                    string = Base.getString(R.string.term_set);
                    break;
                case 1:
                    string = Base.getString(R.string.term_periodic);
                    break;
            }
            return string;
        }

    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public void setResultListener(PreferenceManager.OnActivityResultListener target) {
        this.mResultListener = target;
    }

}
