/*
 * Reservation step where the user picks how many rooms to book, with plus and minus buttons
 * keeping the count between 1 and a maximum. The maximum starts at 7 and is replaced by an
 * argument in onViewCreated and by the route's free seats in configure(), so whichever of those
 * runs last wins. Pressing plus at the limit shows an error snackbar instead of counting up.
 * fill() writes the count into the shared reservation context, and next() swaps in the summary
 * step on the back stack.
 */
package eu.quatavan.model.reservation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import eu.quatavan.R;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.widget.OtoButton;

public class ReserveRoomFragment extends ReserveBaseFragment implements View.OnClickListener {

    /**
     * The count starts at 1, the lowest value minus allows.
     */
    private static final int    DEFAULT_ROOMS     = 1;
    private static final int    DEFAULT_MAX_ROOMS = 7;
    /**
     * Argument key for the maximum count; if it is absent, the default of 7 stays.
     */
    private static final String KEY_MAX_ROOMS     = ReserveRoomFragment.class.getName() + ".KEY_MAX_ROOMS";

    @BindView(R.id.coordinator)
    CoordinatorLayout mCoordinator;
    @BindView(R.id.rooms)
    IconTextView      mRoomsText;
    @BindView(R.id.plus)
    OtoButton         mBtnPlus;
    @BindView(R.id.minus)
    OtoButton         mBtnMinus;
    @BindView(R.id.btn_next)
    OtoButton         mBtnNext;

    private int mRooms    = DEFAULT_ROOMS;
    private int mMaxRooms = DEFAULT_MAX_ROOMS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reservation_seats__fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnNext.setOnClickListener(this);
        mBtnPlus.setOnClickListener(this);
        mBtnMinus.setOnClickListener(this);
        // Shows the starting count before any click changes it.
        mRoomsText.setText(String.valueOf(mRooms));

        final Bundle args = getArguments();
        if (args != null) {
            mMaxRooms = args.getInt(KEY_MAX_ROOMS, DEFAULT_MAX_ROOMS);
        }
    }

    @Override
    public void fill(ReservationManager.ReservationContext reservationContext) {
        // Hands the chosen count to the context that the later steps read.
        reservationContext.rooms = mRooms;
    }

    @Override
    public void configure(ReservationManager.ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {
        // The route's free seats become the upper bound for the plus button.
        mMaxRooms = route.freeSeats;
    }

    @Override
    public void next(ReservationManager.ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {
        // The summary step replaces this one inside R.id.content. It is added to the back stack
        // under its class name, so back returns here with the reverse slide animations.
        ReserveSummaryFragment nextStep = new ReserveSummaryFragment();

        // Replace old step with new one
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_left_in_slow, R.anim.push_left_out_slow, R.anim.push_right_in_slow, R.anim.push_right_out_slow)
                .replace(R.id.content, nextStep, nextStep.getClass().getName()).addToBackStack(nextStep.getClass().getName()).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.plus:
                // Counts up only below the maximum. For example, with a maximum of 3 and a count
                // of 3, the snackbar shows the message with [rooms] replaced by "3 " and the
                // plural of "seats" for 3.
                if (mRooms < mMaxRooms) {
                    mRooms += 1;
                    mRoomsText.setText(String.valueOf(mRooms));
                }
                else {
                    String message = getString(R.string.res_you_can_reserve_max_rooms);
                    SpannableStringBuilder msg = new SpannableStringBuilder(message);
                    msg.replace("[rooms]", String.valueOf(mMaxRooms) + " " + getResources().getQuantityString(R.plurals.seats, mMaxRooms));
                    SnackbarFactory.error(Snackbar.make(mCoordinator, msg, Snackbar.LENGTH_LONG)).show();
                }
                break;
            case R.id.minus:
                // The count never drops below 1, so pressing minus at 1 does nothing.
                if (mRooms > 1) {
                    mRooms -= 1;
                    mRoomsText.setText(String.valueOf(mRooms));
                }
                break;
            case R.id.btn_next:
                // The listener from the base class is asked to move the flow on; it is given this
                // step as the one finishing.
                mListener.gotoNextStep(this);
                break;
        }
    }
}
