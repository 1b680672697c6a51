/*
 * Lets the user change the time of a route's trips on one or more days, then reports the outcome
 * to the target fragment. On start it fetches trip info for the route and date passed to
 * newInstance and takes the trip on that date as the initial trip. It fills the time wheel, the
 * time-base switch and a checkable list of days from that info, and enables Save only if the
 * initial trip's time is editable. Save sends the new time and base for the checked days, or acts
 * like Cancel if neither changed. The target's onActivityResult gets RESULT_CANCELED on cancel, or
 * RESULT_OK after a successful update with the arguments bundle plus KEY_TIME and KEY_TIMEBASE.
 */
package eu.quatavan.model.ride.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import eu.quatavan.R;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.ride.AbsTrip;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.model.ride.TripStatus;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangeTimeDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {
    /**
     * Input keys: newInstance stores the route id and the date under these two, and onStart reads
     * them back.
     */
    public static final String KEY_ID_ROUTE = ChangeTimeDialogFragment.class.getCanonicalName() + ".KEY_ID_ROUTE";
    public static final String KEY_DATE = ChangeTimeDialogFragment.class.getCanonicalName() + ".KEY_DATE";
    /**
     * Output keys: submit adds the chosen time and time base under these two before returning the
     * bundle as the result extras.
     */
    public static final String KEY_TIME = ChangeTimeDialogFragment.class.getCanonicalName() + ".KEY_TIME";
    public static final String KEY_TIMEBASE = ChangeTimeDialogFragment.class.getCanonicalName() + ".KEY_TIMEBASE";

    @BindView(R.id.loader)
    FrameLayout mLoader;
    @BindView(R.id.time_picker_wheel)
    WheelTimeView mTimeView;
    @BindView(R.id.time_base)
    SwitchCompat mTimeBaseView;
    @BindView(R.id.warning_message_is_passenger)
    IconTextView mWarningIsPassenger;
    @BindView(R.id.warning_message_is_driver)
    IconTextView mWarningIsDriver;
    @BindView(R.id.days_list)
    ListView mDaysList;
    /**
     * Holds one Day per fetched trip except those with status WEEKDAY_NOT_MATCH, in response
     * order.
     */
    private DaysAdapter mDaysListAdapter;

    /**
     * The trip whose date equals mDate when both are formatted as SQL_DATE. It stays null until
     * the first fetch succeeds, and submit compares the user's choice against it.
     */
    AbsTrip.Info mInitialTrip;

    int mIdRoute;
    Date mDate;
    /**
     * Returns the dialog content view, so error snackbars appear inside the dialog rather than
     * behind it.
     */
    private SnackbarFactory.ParentProvider mParentProvider;

    public ChangeTimeDialogFragment() {
    }

    /**
     * Buttons are created with null listeners here and wired in onShow instead, so a Save click
     * does not close the dialog while validation fails or the request runs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View content = getActivity().getLayoutInflater().inflate(R.layout.ride_change_time__dialog, null, false);
        ButterKnife.bind(this, content);
        mParentProvider = () -> content;

        mDaysListAdapter = new DaysAdapter(getActivity(), R.layout.ride_change_trip__item, android.R.id.text1);
        mDaysList.setAdapter(mDaysListAdapter);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(content)
                .setTitle(getString(R.string.ride_change_time))
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string._cancel, null);
        final AlertDialog dialog = builder.create();
        // onShow runs once the buttons exist, which is when getButton can return them for
        // rewiring.
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * Cancel, back and outside touches all dismiss without saving and report RESULT_CANCELED to
     * the target, if there is one.
     */
    @Override
    public void onShow(final DialogInterface dialogInterface) {
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialogInterface.dismiss();
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
        getDialog().setOnCancelListener(dialogInterface1 -> {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once the trip info is loaded, a restart keeps the shown days and the user's edits.
        if (mInitialTrip != null) {
            return;
        }

        // Input and Save stay disabled until the trip info arrives, so submit cannot run before
        // mInitialTrip is set.
        mTimeView.setEnabled(false);
        mTimeBaseView.setEnabled(false);
        mWarningIsPassenger.setVisibility(View.GONE);
        mWarningIsDriver.setVisibility(View.GONE);

        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        final Bundle args = getArguments();
        // Both arguments are required: newInstance always sets them, and a route id of 0 is
        // rejected.
        Validate.notNull(args, "args");

        mIdRoute = args.getInt(KEY_ID_ROUTE);
        mDate = (Date) args.getSerializable(KEY_DATE);
        Validate.notZero(mIdRoute, "mIdRoute");
        Validate.notNull(mDate, "mDate");

        mLoader.setVisibility(View.VISIBLE);
        // Loads all trips of the route around mDate; the loader overlay covers the dialog until
        // the response arrives.
        RideApi.getTripsInfo(mIdRoute, mDate, new RestCallback<RideApi.TripsInfoResponse>() {
            @Override
            public void failure(final RestError error, final RetrofitError retrofitError) {
                // On failure the controls stay disabled, so Save cannot be used until the fragment
                // starts again with the trip info still missing.
                mLoader.setVisibility(View.GONE);
                error.show();
            }

            @Override
            public void success(final RideApi.TripsInfoResponse tripsInfoResponse, final Response response) {
                mLoader.setVisibility(View.GONE);

                // Dates are compared as SQL_DATE strings, so only the day matters: a time of day
                // in mDate does not prevent a match with the trip's date.
                final String dateString = DateUtils.format(DateUtils.Format.SQL_DATE, mDate);
                mInitialTrip = Stream.of(tripsInfoResponse.trips)
                        .filter(info -> dateString.equals(info.date.format(DateUtils.Format.SQL_DATE)))
                        .findFirst()
                        .get();
                // The response can arrive after the fragment was removed. mInitialTrip is still
                // stored, but no views are touched then.
                if (!isAdded()) {
                    return;
                }
                // The wheel shows the start time when the base is TIME_START, otherwise the end
                // time. A checked switch means TIME_END, and submit reads it back the same way.
                mTimeView.setTime(mInitialTrip.timeBase == Route.TimeBase.TIME_START ? mInitialTrip.start : mInitialTrip.end);
                mTimeBaseView.setChecked(mInitialTrip.timeBase == Route.TimeBase.TIME_END);
                mTimeView.setEnabled(mInitialTrip.editable.time);
                mTimeBaseView.setEnabled(mInitialTrip.editable.time);
                // The warnings only appear when the time is locked: one if the user is a
                // passenger, one if the trip has passengers, and both can show together.
                mWarningIsPassenger.setVisibility(!mInitialTrip.editable.time && mInitialTrip.isPassenger ? View.VISIBLE : View.GONE);
                mWarningIsDriver.setVisibility(!mInitialTrip.editable.time && mInitialTrip.hasPassengers ? View.VISIBLE : View.GONE);
                final int textColorGray = getContext().getResources().getColor(R.color.text_muted);
                final int textColorOrange = getContext().getResources().getColor(R.color.text_orange);
                final String textNotPossible = getContext().getResources().getString(R.string.ride_trip_edit_not_possible_passenger);
                final String textCanceled = getContext().getResources().getString(R.string.ride_trip_canceled);
                // The list is cleared before refilling, so a repeated load does not duplicate
                // rows.
                mDaysListAdapter.clear();
                Stream.of(tripsInfoResponse.trips)
                        .filter(trip -> trip.status != TripStatus.WEEKDAY_NOT_MATCH)
                        .forEach(trip -> {
                            final SpannableStringBuilder tripCaption = new SpannableStringBuilder();
                            tripCaption.append(trip.date.format(DateUtils.Format.WEEKDAY_DATE_MONTH));
                            tripCaption.append(" ");
                            // The start and end times are drawn gray at 80% size after the weekday
                            // and date.
                            tripCaption.append(trip.start.format(DateUtils.Format.OTO_TIME), new ForegroundColorSpan(textColorGray), new RelativeSizeSpan(0.8f));
                            tripCaption.append(" - ", new ForegroundColorSpan(textColorGray), new RelativeSizeSpan(0.8f));
                            tripCaption.append(trip.end.format(DateUtils.Format.OTO_TIME), new ForegroundColorSpan(textColorGray), new RelativeSizeSpan(0.8f));
                            tripCaption.append(" ");

                            // A locked time or type adds a "not possible" line, and any status
                            // other than ACTIVE adds a canceled line. A trip can carry both.
                            if (!trip.editable.time || !trip.editable.type) {
                                tripCaption.append("\n");
                                tripCaption.append(textNotPossible, new RelativeSizeSpan(0.8f), new ForegroundColorSpan(textColorOrange));
                            }
                            if (trip.status != TripStatus.ACTIVE) {
                                tripCaption.append("\n");
                                tripCaption.append(textCanceled, new RelativeSizeSpan(0.8f), new ForegroundColorSpan(textColorOrange));
                            }

                            // A row can be toggled only if the trip's time and type are editable
                            // and it is ACTIVE. Only the row for mDate starts checked, even when
                            // it is disabled; a canceled trip on another day shows disabled and
                            // unchecked.
                            final boolean enabled = trip.editable.time && trip.editable.type && trip.status == TripStatus.ACTIVE;
                            final boolean checked = dateString.equals(trip.date.format(DateUtils.Format.SQL_DATE));

                            mDaysListAdapter.add(new Day(trip.date, tripCaption, enabled, checked));
                        });

                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mInitialTrip.editable.time);
            }
        });
    }

    /**
     * Collects the choice, skips the request if nothing changed, otherwise posts the update. The
     * dialog closes only after success.
     */
    private void submit() {
        // With no day checked, an error snackbar is shown inside the dialog and the dialog stays
        // open.
        if (!mDaysListAdapter.isAtLeastOneChecked()) {
            SnackbarFactory.with(mParentProvider).makeError(R.string.route_add_must_choose_at_least_one_day, 0).show();
            return;
        }

        // A checked switch means TIME_END, matching how onStart set it.
        final Route.TimeBase newTimeBase = mTimeBaseView.isChecked() ? Route.TimeBase.TIME_END : Route.TimeBase.TIME_START;
        final Time newTime = new Time(mTimeView.getTime());
        // The result is written into the arguments bundle itself, so the target also receives
        // KEY_ID_ROUTE and KEY_DATE.
        final Bundle results = getArguments();
        results.putSerializable(KEY_TIME, newTime);
        results.putSerializable(KEY_TIMEBASE, newTimeBase);

        // The initial time is taken from the same field the wheel was seeded with, so an untouched
        // wheel compares equal.
        final Time initialTime = new Time(mInitialTrip.timeBase == Route.TimeBase.TIME_START ? mInitialTrip.start : mInitialTrip.end);
        final Route.TimeBase initialTimeBase = mInitialTrip.timeBase;

        // Checked dates are taken in list order, whether or not their row is enabled.
        final List<Date> dates =
            IntStream.range(0, mDaysListAdapter.getCount())
                .mapToObj(i -> mDaysListAdapter.getItem(i))
                .filter(day -> day.checked)
                .map(day -> day.date)
                .collect(Collectors.toList());

        // If the base and hour:minute are both unchanged, no request is sent and the checked days
        // are ignored. For example, an initial TIME_START at 07:30 with the switch off and the
        // wheel at 07:30 behaves as Cancel: the dialog dismisses and RESULT_CANCELED is sent.
        if (newTimeBase == initialTimeBase && newTime.equalsHM(initialTime)) {
            final Button cancelButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
            // callOnClick is only available from this API level; older devices use performClick,
            // which runs the same listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                cancelButton.callOnClick();
            } else {
                cancelButton.performClick();
            }
            return;
        }

        mLoader.setVisibility(View.VISIBLE);
        RideApi.tripsUpdate(mIdRoute, dates.toArray(new Date[0]), newTime, newTimeBase, null, new RestCallback<BooleanResponse>() {
            @Override
            public void failure(final RestError error, final RetrofitError retrofitError) {
                // On failure the dialog stays open with the user's choice, so Save can be pressed
                // again.
                mLoader.setVisibility(View.GONE);
                error.show();
            }

            @Override
            public void success(final BooleanResponse booleanResponse, final Response response) {
                mLoader.setVisibility(View.GONE);
                if (!isAdded()) {
                    return;
                }
                // The dialog is dismissed before the target is told, and only after the server
                // accepted the update; the user may have left the app meanwhile.
                dismissAllowingStateLoss();
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(results));
                }
            }
        });
    }

    /**
     * Use this instead of the constructor, so onStart finds both arguments.
     */
    public static ChangeTimeDialogFragment newInstance(final int idRoute, final Date date) {
        final Bundle args = new Bundle();
        args.putInt(KEY_ID_ROUTE, idRoute);
        args.putSerializable(KEY_DATE, date);
        final ChangeTimeDialogFragment fragment = new ChangeTimeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One row of the days list. checked is the row's state, changed by the caption, the switch, or
     * both.
     */
    private class Day {
        public boolean checked;
        public CharSequence caption;
        public Date date;
        boolean enabled;

        public Day(final Date date, final CharSequence caption, final boolean enabled, final boolean checked) {
            this.date = date;
            this.caption = caption;
            this.enabled = enabled;
            this.checked = checked;
        }

        /**
         * Flips checked and returns the new value.
         */
        public boolean toggle() {
            checked = !checked;
            return checked;
        }
    }

    /**
     * Builds rows from ride_change_trip__item, which is expected to hold text1 for the caption and
     * switch1 for the check state.
     */
    private static class DaysAdapter extends ArrayAdapter<Day> {

        public DaysAdapter(final Context context, final int resource, final int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // The parent only inflates a new row; its default text is replaced below, and recycled
            // rows skip it.
            if (convertView == null) {
                convertView = super.getView(position, null, parent);
            }

            final Day item = getItem(position);

            final IconTextView tvCaption = convertView.findViewById(android.R.id.text1);
            final SwitchCompat switchActive = convertView.findViewById(R.id.switch1);

            // reset
            tvCaption.setOnClickListener(null);
            // The old listener is cleared before setChecked, so rebinding a recycled row does not
            // fire it and change the Day the row showed before. The position tag lets the
            // listeners find the current item.
            tvCaption.setTag(R.id.tag_position, position);
            tvCaption.setEnabled(item.enabled);
            tvCaption.setTextColor(getContext().getResources().getColor(R.color.text_regular));
            tvCaption.setText(item.caption);

            switchActive.setOnCheckedChangeListener(null);
            switchActive.setTag(R.id.tag_position, position);
            switchActive.setEnabled(item.enabled);
            switchActive.setChecked(item.checked);

            // Disabled rows get no listeners, so their Day never changes.
            if (item.enabled) {
                // A caption click toggles the Day and invalidates the list, so the switch is
                // redrawn from the new state. A switch change writes its value straight into the
                // Day.
                tvCaption.setOnClickListener(view -> {
                    final Day day = getItem((Integer) view.getTag(R.id.tag_position));
                    day.toggle();
                    notifyDataSetInvalidated();
                });

                switchActive.setOnCheckedChangeListener((compoundButton, b) -> {
                    final Day day = getItem((Integer) compoundButton.getTag(R.id.tag_position));
                    day.checked = b;
                });
            }

            return convertView;
        }

        /**
         * ORs checked over all rows, disabled ones included; an empty list gives false.
         */
        public boolean isAtLeastOneChecked() {
            boolean checked = false;
            for (int i = 0; i < getCount(); i++) {
                checked |= getItem(i).checked;
            }

            return checked;
        }
    }
}
