package eu.quatavan.model.routes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.R;
import eu.quatavan.api.gson.OtoDate;
import eu.quatavan.api.gson.Time;
import eu.quatavan.base.Base;
import eu.quatavan.fragment.TimePickerDialogFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A dialog for showing the upcoming trip to remind the user to start the trip in specified time.
 */
public class UpcomingTripDialogFragment extends DialogFragment implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {
    private static final String TAG = UpcomingTripDialogFragment.class.getCanonicalName();
    
    /**
     * The key is prefixed with the canonical class name, which keeps it distinct from other extras
     * in the same Bundle.
     */
    public static final String KEY_TRIP_DATA = TAG + ".KEY_TRIP_DATA";

    /**
     * All popup items share this group id.
     */
    private static final int MENU_UPCOMING_GROUP_ID = R.id.menu_upcoming_group_id;

    /** Number of options in upcoming menu to choose earlier (before) the departure time. */
    private static final int DEPART_EARLIER_NUM_OPTIONS = 3;
    /** Number of options in upcoming menu to choose later (after) the departure time. */
    private static final int DEPART_LATER_NUM_OPTIONS = 3;
    /** How much time between each option in upcoming menu to move the departure time earlier or later. */
    private static final int DEPART_TIME_PERIOD_MINS = 5;
    /** The very first item in "depart earlier" section. */
    private static final int DEPART_EARLIER_MENU_FIRST = 1001;
    /** The very first item in "depart later" section. */
    private static final int DEPART_LATER_MENU_FIRST = 2001;

    /** The icon. */
    private ImageView mIcon;
    /** The from place. */
    private IconTextView mTvFrom;
    /** The to place. */
    private IconTextView mTvTo;
    /** Description of the trip */
    private IconTextView mTvTerm;
    /** Primary button that casts to "do it now". */
    private Button mPrimary;
    /** Options button that opens popup menu with extra options. */
    private Button mOptions;
    /** View displaying message "persons waiting for your signal" name1, name2". */
    private TextView mWatchers;

    /** Data about upcoming trip that is shown in this dialog. */
    private DialogTripData mTrip;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // There is no parent at inflation time, because the view is attached through
        // addContentView below.
        View view = inflater.inflate(R.layout.dialog__upcoming_trip, null);

        mIcon = (ImageView) view.findViewById(R.id.upcoming_dialog_icon);
        mTvFrom = (IconTextView) view.findViewById(R.id.upcoming_dialog_relation_from);
        mTvTo = (IconTextView) view.findViewById(R.id.upcoming_dialog_relation_to);
        mTvTerm = (IconTextView) view.findViewById(R.id.upcoming_dialog_term);
        mPrimary = (Button) view.findViewById(R.id.upcoming_dialog_btn_primary);
        mOptions = (Button) view.findViewById(R.id.upcoming_dialog_btn_options);
        mWatchers = (TextView) view.findViewById(R.id.upcoming_dialog_persons_prompt);

        Bundle arguments = getArguments();
        if (arguments != null) {
            try {
                mTrip = (DialogTripData) arguments.getSerializable(KEY_TRIP_DATA);
            } catch (NullPointerException | ClassCastException e) {
                // Leave the mTrip null to trigger "You must specify..." message.
            }
        }
        // mTrip is checked first so that the field checks below never dereference a null trip.
        // term and watchers are not checked and may be null.
        Validate.notNull(mTrip, "You must specify valid DialogTripData in bundle arguments");
        Validate.notZero(mTrip.idRoute, "idRoute cannot be zero");
        Validate.notNull(mTrip.date, "date cannot be null");
        Validate.notNull(mTrip.tStart, "tStart cannot be null");
        Validate.notNullOrEmpty(mTrip.from, "from cannot be null or empty");
        Validate.notNullOrEmpty(mTrip.to, "to cannot be null or empty");

        mTvFrom.setText(GooglePlaces.getDecoratedLocation(mTrip.from));
        mTvTo.setText(GooglePlaces.getDecoratedLocation(mTrip.to));
        // term may be null, because it is not validated above.
        mTvTerm.setText(mTrip.term);

        if (mTrip.watchers != null && mTrip.watchers.length > 0) {
            if (mTrip.watchers.length == 1) {
                mWatchers.setText(getString(R.string.upcoming_dialog_xxx_is_waiting_for_signal_from_you, mTrip.watchers[0]));
            } else {
                // All names but the last are passed to Base.implode with ", ", and the last is
                // appended after " i ". For {"A", "B", "C"} the implode gets {"A", "B"}, and the
                // last name is added as " i C".
                String persons = Base.implode(", ", Arrays.copyOfRange(mTrip.watchers, 0, mTrip.watchers.length - 1));
                persons += " i " + mTrip.watchers[mTrip.watchers.length - 1];
                mWatchers.setText(getString(R.string.upcoming_dialog_xxx_are_waiting_for_signal_from_you, persons));
            }
        } else {
            // The text is cleared when no one is waiting.
            mWatchers.setText(null);
        }

        mPrimary.setOnClickListener(this);
        mOptions.setOnClickListener(this);

        // A.) Setup icon
        IconDrawable icon = new IconDrawable(getActivity(), Iconify.IconValue.oto_road).colorRes(R.color.white)
                .sizeDp(50);
        mIcon.setImageDrawable(icon);

        // B.1.) Setup icon in from place
        IconDrawable iconFrom = new IconDrawable(getActivity(), Iconify.IconValue.oto_map_marker)
                .colorRes(R.color.text_green).sizeDp(30);
        mTvFrom.setCompoundDrawablesWithIntrinsicBounds(iconFrom, null, null, null);
        mTvFrom.setCompoundDrawablePadding(DisplayHelper.dip(5));

        // B.2.) Setup icon in to place
        IconDrawable iconTo = new IconDrawable(getActivity(), Iconify.IconValue.oto_map_marker)
                .colorRes(R.color.text_red).sizeDp(30);
        mTvTo.setCompoundDrawablesWithIntrinsicBounds(iconTo, null, null, null);
        mTvTo.setCompoundDrawablePadding(DisplayHelper.dip(5));

        // The base dialog is created only after every view is bound and validated, so invalid
        // arguments fail before any dialog exists.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // IMPORTANT: prevent default title. It must be called BEFORE addContentView().
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Protect from click-anywhere-to-dismiss
        setCancelable(false);

        return dialog;
    }

    /**
     * Invoked in case primary button or options button is clicked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.upcoming_dialog_btn_primary: // DO IT NOW
            ViewGroup rootView = (ViewGroup) ViewHelper.closest(R.id.upcoming_dialog_container, view);
            // The dialog's views are disabled before the request is sent, so further taps cannot
            // send a second request while it is pending.
            ViewHelper.disableHierarchy(rootView);
            // "Do it now" sends the unchanged planned start, which confirms the trip at its
            // original time.
            setTripDateTime(mTrip.tStart);
            break;
        case R.id.upcoming_dialog_btn_options: // OPEN OPTIONS
            showPanelOptionsPopup(view);
            break;
        default:
            break;
        }
    }

    /**
     * Displays panel options popup. The panel options popup allows changing depart time (earlier, later, custom)
     * and marking "not going".
     */
    private void showPanelOptionsPopup(View anchor) {
        // Create the menu and fill it with menu items
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        // Setup means to obtain events
        popup.setOnMenuItemClickListener(this);
        // Fill popup
        fillPanelOptionsMenu(popup.getMenu(), anchor, popup.getMenuInflater());

        // Finally show the popup
        popup.show();
    }

    /**
     * Fills upcoming panel options menu
     * 
     * @param menu
     *            the menu to fill
     * @param anchor
     *            the menu anchor
     */
    private void fillPanelOptionsMenu(Menu menu, View anchor, MenuInflater menuInflater) {
        // 1.) Display "depart N earlier options"

        // I.) Calculate real time when trip is planned
        Calendar departTime = GregorianCalendar.getInstance();
        departTime.setTime(mTrip.date);
        // The millisecond value of tStart is treated as an offset added to mTrip.date. The int
        // cast holds up to about 24.8 days, so a single day's offset of at most 86,400,000 ms
        // fits.
        departTime.add(Calendar.MILLISECOND, (int) mTrip.tStart.getTime());
        // II.) Calculate current time as slightly shifted system time
        Date now = new Date(System.currentTimeMillis() + 1 * 60 * 1000);

        // III.) Calculate depart time period from current time to departure time (before)
        int periods = (int) Math.floor((departTime.getTimeInMillis() - now.getTime())
                / (DEPART_TIME_PERIOD_MINS * 60 * 1000));
        periods = Math.min(DEPART_EARLIER_NUM_OPTIONS, periods);
        // IV.) Add menu items as much as calculated
        for (int period = periods; period > 0; --period) {
            // Ids are DEPART_EARLIER_MENU_FIRST plus the period, so they run 1002 to 1004 and the
            // base id itself is never used. onMenuItemClick recovers the period by subtracting the
            // same base. Counting down lists 15, 10 and 5 minutes in that order, since every item
            // has order 0 and keeps its insertion order.
            menu.add(MENU_UPCOMING_GROUP_ID, DEPART_EARLIER_MENU_FIRST + period, 0, getString(
                    R.string.upcoming_menu_option_earlier, (period * DEPART_TIME_PERIOD_MINS)));
        }

        // 2.) Display "depart N later options"
        for (int period = 1; period <= DEPART_LATER_NUM_OPTIONS; ++period) {
            // The "later" ids follow the same pattern, 2002 to 2004, for 5, 10 and 15 minutes.
            menu.add(MENU_UPCOMING_GROUP_ID, DEPART_LATER_MENU_FIRST + period, 0, getString(
                    R.string.upcoming_menu_option_later, (period * DEPART_TIME_PERIOD_MINS)));
        }

        // 3.) Display "depart at specific/custom time option"
        menu.add(MENU_UPCOMING_GROUP_ID, R.id.action_change_time, 0,
                getString(R.string.action_upcoming_custom_time));

        // 4.) Display "not going option"
        menu.add(MENU_UPCOMING_GROUP_ID, R.id.action_not_going, 0,
                getString(R.string.action_upcoming_not_going));

        // 5.) Bind all created items together with anchor view
        for (int item = 0; item < menu.size(); ++item) {
            // The anchor is stored on each item so that onMenuItemClick can reach the dialog
            // container through getActionView(). This includes the time picker listener, which
            // runs after the popup has closed.
            menu.getItem(item).setActionView(anchor);
        }
    }

    /** Invoked when item in popup menu is selected. */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.action_change_time:
            TimePickerDialogFragment timepicker = new TimePickerDialogFragment();
            // Pass the time as arguments
            Bundle arguments = new Bundle();
            // The picker opens at the planned start time.
            arguments.putSerializable(TimePickerDialogFragment.KEY_TIME_DATE, mTrip.tStart);
            timepicker.setArguments(arguments);
            // Pass as listener function that is invoked when timepicker fragment gets results and closes
            timepicker.setResultListener(new PreferenceManager.OnActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // A.) Decorate layout and prevent multiple clicks
                    ViewGroup container = (ViewGroup) ViewHelper.closest(R.id.upcoming_dialog_container,
                            item.getActionView());
                    ViewHelper.disableHierarchy(container);
                    // B.) Set the trip date/time
                    Date time = (Date) data.getSerializableExtra(TimePickerDialogFragment.KEY_TIME_DATE);
                    Log.d(TAG, "TimePickerDialogFragment: time=" + time + ", t2=" + new Time(time.getTime()));
                    setTripDateTime(new Time(time.getTime()));
                    return true;
                }
            });
            timepicker.show(getActivity().getSupportFragmentManager(), "time_picker");
            handled = true;
            break;

        case R.id.action_not_going: {
            // A.) Decorate layout and prevent multiple clicks
            ViewGroup container = (ViewGroup) ViewHelper.closest(R.id.upcoming_dialog_container, item.getActionView());
            ViewHelper.disableHierarchy(container);
            // B.) Mark I am not going
            cancelTrip();
            handled = true;
        }
            break;

        default:
            // A.) Handle "N minutes (before)" items
            int ePeriod = item.getItemId() - DEPART_EARLIER_MENU_FIRST;
            // A "later" id such as 2002 minus 1001 gives 1001, which fails this range check and
            // falls through to the "later" branch.
            if (ePeriod > 0 && ePeriod <= DEPART_EARLIER_NUM_OPTIONS) {
                // The 1000L literal makes the product long. The shift is 5, 10 or 15 minutes, for
                // example 15 × 60 × 1000 = 900,000 ms.
                Time tripStart = new Time(mTrip.tStart.getTime() - ePeriod * DEPART_TIME_PERIOD_MINS * 60 * 1000L);
                // A.I. Decorate layout and prevent multiple clicks
                ViewGroup container = (ViewGroup) ViewHelper.closest(R.id.upcoming_dialog_container,
                        item.getActionView());
                ViewHelper.disableHierarchy(container);
                setTripDateTime(tripStart);
                handled = true;
                break;
            }
            // B.) Handle "N minutes (after)" items
            int lPeriod = item.getItemId() - DEPART_LATER_MENU_FIRST;
            if (lPeriod > 0 && lPeriod <= DEPART_LATER_NUM_OPTIONS) {
                Time tripStart = new Time(mTrip.tStart.getTime() + lPeriod * DEPART_TIME_PERIOD_MINS * 60 * 1000L);
                // B.I. Decorate layout and prevent multiple clicks
                ViewGroup container = (ViewGroup) ViewHelper.closest(R.id.upcoming_dialog_container,
                        item.getActionView());
                ViewHelper.disableHierarchy(container);
                setTripDateTime(tripStart);
                handled = true;
                break;
            }
            // Any other id is left unhandled, so false is returned for it.
            break;
        }

        return handled;
    }

    /**
     * Makes a request to the server to shift the trip start time.
     */
    private void setTripDateTime(Time tripStart) {
        Calendar departureDate = new GregorianCalendar();
        departureDate.setTime(mTrip.date);
        // The hour and minute of tripStart are used on the day of mTrip.date. Both times are clock
        // times of one day, so a clock time more than half a day from the planned one was reached
        // across midnight and moves the date to the neighbouring day.
        departureDate.set(Calendar.HOUR_OF_DAY, tripStart.getHours());
        departureDate.set(Calendar.MINUTE, tripStart.getMinutes());
        // Seconds and milliseconds are cleared, so the request carries a whole-minute departure.
        departureDate.clear(Calendar.SECOND);
        departureDate.clear(Calendar.MILLISECOND);
        long shift = tripStart.getTime() - mTrip.tStart.getTime();
        long halfDay = 12 * 60 * 60 * 1000L;
        if (shift > halfDay) {
            departureDate.add(Calendar.DAY_OF_MONTH, -1);
        } else if (shift < -halfDay) {
            departureDate.add(Calendar.DAY_OF_MONTH, 1);
        }

        Log.d(TAG, "setTripDateTime: idRoute=" + mTrip.idRoute + ", date=" + departureDate.getTime());

        RoutesManager.getInstance().setTripDateTime(mTrip.idRoute, departureDate.getTime(), this::onTripActionComplete, getActivity());
    }

    /**
     * Completes a shift or a cancel of the trip.
     */
    private void onTripActionComplete(boolean success) {
        if (!success) {
            // Keep the dialog open so the user can try again.
            mPrimary.setEnabled(true);
            mOptions.setEnabled(true);
            return;
        }
        // Lock the single trip in SubscriptionsManager
        SubscriptionsManager sm = SubscriptionsManager.getInstance();
        // This runs only when the request succeeded. The alarm is locked for the original
        // mTrip.date, not for a new time.
        AlarmSubscription alarm = sm.getAlarm(mTrip.idRoute);
        if (alarm != null) {
            alarm.lock(mTrip.date);
        }
        // Notify target fragment if any is set
        if (getTargetFragment() != null) {
            // The target gets RESULT_OK with a null Intent.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        // Close the dialog
        getDialog().dismiss();
    }

    /**
     * Makes a request to the server to cancel the trip.
     */
    private void cancelTrip() {
        Log.d(TAG, "cancelTrip: idRoute=" + mTrip.idRoute + ", date="
                + DateUtils.format(DateUtils.Format.OTO_DATETIME, mTrip.date));

        RoutesManager.getInstance().cancelTrip(mTrip.idRoute, mTrip.date, this::onTripActionComplete, getActivity());
    }

    /**
     * Data about upcoming trip that is shown in this dialog.
     */
    public static class DialogTripData implements Serializable {
        /**
         * This must stay fixed so that serialized DialogTripData values written under it can still
         * be read back.
         */
        private static final long serialVersionUID = 8856907414053407547L;

        /** Route id that is planned. */
        public int idRoute;
        /** Trip date. */
        public OtoDate date;
        /** Trip desired start time. */
        public Time tStart;
        /** From location. */
        public String from;
        /** To location. */
        public String to;

        /** The route term. */
        public String term;
        /** List of user names which expect signal from the user. */
        public String[] watchers;
    }
}
