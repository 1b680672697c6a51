/*
 * Lets the user pick a single date for a reservation on a day wheel. The fragment arguments can
 * preset the date and a weekday mask. With a mask, days outside it are disabled, and pressing next
 * on one shows an error snackbar instead of moving on. Valid input is handed to the listener. fill
 * writes the chosen date into the reservation context and clears its days, and next shows the
 * summary screen.
 */
package eu.quatavan.model.reservation;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import eu.quatavan.R;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.model.reservation.ReservationManager.ReservationContext;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.wheel.adapters.DayWheelAdapter;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReserveTermFragment extends ReserveBaseFragment implements View.OnClickListener {

    private static final String TAG = ReserveTermFragment.class.getName();

    public static final String
            KEY_DATE_DATE = ReserveTermFragment.class.getCanonicalName() + ".KEY_DATE_DATE",
            KEY_DAYS_LIMIT = ReserveTermFragment.class.getCanonicalName() + ".KEY_DAYS_LIMIT";

    @BindView(R.id.container) CoordinatorLayout mContainer;
    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.btn_next) OtoButton mBtnNext;
    @BindView(R.id.dialog_day_picker_wheel) WheelCalendarDaysView mSetCalendarWheel;

    /**
     * -1 means no weekday restriction; any other value is a mask given to both the wheel and the
     * validator.
     */
    private int mDaysLimit = -1;
    /**
     * Stays null unless a mask was supplied, in which case validate accepts any date.
     */
    private DayWheelAdapter.DateValidator mDateValidator;

    /**
     * Holds the wheel's date as of the last fetch; validate, fill and next each refresh it first.
     */
    private Calendar mDate = GregorianCalendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reservation_term__fragment, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnNext.setOnClickListener(this);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getString(R.string.res_choose_term));
        mTitle.setText(builder);

        // Both arguments are optional; without a bundle the wheel keeps its own default date and
        // allows every day.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Log.d(TAG, "inflating0: bundle=" + bundle);
            try {
                mDaysLimit = bundle.getInt(KEY_DAYS_LIMIT, -1);
                if (mDaysLimit != -1) {
                    mSetCalendarWheel.setDaysMask(mDaysLimit);
                    // A day counts as disabled when its weekday is not in the mask.
                    mDateValidator = day -> !DateUtils.isWeekdayMatch(day, mDaysLimit);
                    mSetCalendarWheel.setDateValidator(mDateValidator);
                }
                // A non-Date value under KEY_DATE_DATE raises ClassCastException, which is caught
                // below; the wheel keeps its own date and the mask set above stays in effect.
                mSetCalendarWheel.setDate((Date) bundle.getSerializable(KEY_DATE_DATE));
            } catch (NullPointerException e) {
                //ignore
            } catch (ClassCastException e) {
                //ignore
            }
        }
    }

    private void fetch() {
        mDate.setTime(mSetCalendarWheel.getDate());
    }

    /**
     * Re-reads the wheel so the check applies to the date currently shown.
     */
    private boolean validate() {
        fetch();

        if (mDateValidator != null && mDateValidator.isDisabled(mDate)) {
            // The snackbar is attached to the coordinator layout and styled by SnackbarFactory as
            // an error.
            SnackbarFactory.error(Snackbar.make(mContainer, R.string.res_driver_not_going_that_day, Snackbar.LENGTH_LONG)).show();
            return false;
        }

        return true;
    }

    @Override
    public void fill(ReservationContext reservationContext) {
        fetch();
        reservationContext.date = mDate.getTime();
        // days is cleared so the context describes one date, not a weekly pattern left over from
        // another step.
        reservationContext.days = null;
    }

    @Override
    public void configure(ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {

    }

    @Override
    public void next(ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {
        // Re-reads the wheel, then pushes the summary onto the back stack so that back returns to
        // this picker.
        fetch();

        ReserveSummaryFragment fragment = new ReserveSummaryFragment();
        Validate.notNull(fragment, "fragment");

        getFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.push_left_in_slow, R.anim.push_left_out_slow,
                        R.anim.push_right_in_slow, R.anim.push_right_out_slow
                )
                .replace(R.id.content, fragment, fragment.getClass().getName())
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The listener is called only when validation passes; a rejected date leaves the
                // user here with the error shown.
                if (validate()) {
                    mListener.gotoNextStep(ReserveTermFragment.this);
                }
                break;
        }
    }

}
