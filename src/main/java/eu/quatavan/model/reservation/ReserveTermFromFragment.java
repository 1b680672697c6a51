/*
 * Lets the user pick the first day of a repeating reservation on a day wheel. configure sets the
 * wheel's first day from the route's departure time and restores any weekday mask and start date
 * already in the reservation context. fill writes the picked day back as dateFrom. The next button
 * goes straight to the listener without any check, and next pushes the summary screen.
 */
package eu.quatavan.model.reservation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.model.reservation.ReservationManager.ReservationContext;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReserveTermFromFragment extends ReserveBaseFragment implements View.OnClickListener {

    @BindView(R.id.from_day_picker) WheelCalendarDaysView mFromDayWheel;
    @BindView(R.id.btn_next) OtoButton mBtnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reservation_term_cyclic_dates__fragment, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnNext.setOnClickListener(this);
    }

    @Override
    public void configure(ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {
        // The wheel's first day is taken from the time of the route's FROM spot.
        Calendar firstDay = new GregorianCalendar();
        firstDay.setTime(route.spots.getSpot(Spots.Spot.SpotType.FROM).time);
        mFromDayWheel.setFirstDay(firstDay);

        // The mask and the selected date are restored only when the context already holds them, so
        // returning to this step keeps an earlier choice.
        if (reservationContext.days != null) {
            mFromDayWheel.setDaysMask(reservationContext.days);
        }
        if (reservationContext.dateFrom != null) {
            mFromDayWheel.setDate(reservationContext.dateFrom);
        }
    }

    @Override
    public void fill(ReservationContext reservationContext) {
        // Only dateFrom is written; days and the other fields keep whatever other steps set.
        reservationContext.dateFrom = mFromDayWheel.getDate();
    }

    @Override
    public void next(ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {
        // The summary is pushed onto the back stack, so back returns to this picker.
        ReserveSummaryFragment fragment = new ReserveSummaryFragment();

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
                // Unlike the single-date picker, no validation happens before moving on.
                mListener.gotoNextStep(ReserveTermFromFragment.this);
                break;
        }
    }

}
