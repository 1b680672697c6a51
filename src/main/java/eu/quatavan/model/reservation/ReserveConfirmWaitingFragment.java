/*
 * Shows the screen telling the user that a reservation request was sent and must be answered
 * before it expires. configure() copies the reservation id and expiration, rejects a zero id or a
 * null expiration, then fills the title and info text by who started the request. The info text
 * takes [date] and [time] tokens from a string resource, styles them and swaps in the formatted
 * expiration. The single button opens the reservation details for the stored id and finishes the
 * current activity. Nothing is loaded from arguments, so configure() must run before the button is
 * usable.
 */
package eu.quatavan.model.reservation;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.R;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;

import java.util.Date;

public class ReserveConfirmWaitingFragment extends ReserveBaseFragment implements View.OnClickListener {

    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.info_icon)
    ImageView mInfoIcon;
    @BindView(R.id.info_text)
    TextView mInfoText;
    @BindView(R.id.btn_next)
    OtoButton mBtnNext;
    /**
     * Kept from configure() so the text and the button handler use the same values.
     */
    private Date mExpiration;
    /**
     * Still 0 if onClick() runs before configure(), since nothing else assigns it.
     */
    private int  mReservationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reservation_confirmation_waiting__fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnNext.setOnClickListener(this);
        final IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_info_circle).colorRes(R.color.text_muted).sizeDp(50);
        mInfoIcon.setImageDrawable(icon);
    }

    @Override
    public void configure(ReservationManager.ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {
        Validate.notNull(reservation, "reservation");
        mReservationId = reservation.idReservation;
        mExpiration = reservation.dtExpiration;

        // Validates after copying, so a reservation without an id or expiration fails here before
        // any text is built.
        Validate.notZero(mReservationId, "mReservationId");
        Validate.notNull(mExpiration, "mExpiration");

        final int colorText = getResources().getColor(R.color.text_regular);

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        switch (reservation.initiator) {
            case DRIVER:
                mTitle.setText(R.string.reservation_request_has_been_sent_to_passenger);
                builder.append(getString(R.string.you_will_receive_notif_once_passenger_confirm_your_request));
                builder.append("\n\n");
                builder.append(getString(R.string.passenger_has_time_till));
                // Each token gets a bold span and a span in the regular text colour, then is
                // replaced by the expiration date in relative form and the expiration time in the
                // app's time format.
                builder.setSpan("[date]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorText));
                builder.setSpan("[time]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorText));
                builder.replace("[date]", DateUtils.getRelativeDateString(mExpiration, false));
                builder.replace("[time]", DateUtils.format(DateUtils.Format.OTO_TIME, mExpiration));
                mInfoText.setText(builder);
                break;
            case PASSENGER:
                mTitle.setText(R.string.reservation_request_has_been_sent_to_driver);
                builder.append(getString(R.string.you_will_receive_notif_once_driver_confirm_your_request));
                builder.append("\n\n");
                builder.append(getString(R.string.driver_has_time_till));
                // Same token handling as the driver branch; only the title and the sentence about
                // who must confirm differ.
                builder.setSpan("[date]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorText));
                builder.setSpan("[time]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorText));
                builder.replace("[date]", DateUtils.getRelativeDateString(mExpiration, false));
                builder.replace("[time]", DateUtils.format(DateUtils.Format.OTO_TIME, mExpiration));
                mInfoText.setText(builder);
                break;
        }
    }

    /**
     * This step adds nothing to the reservation context.
     */
    @Override
    public void fill(ReservationManager.ReservationContext reservationContext) {

    }

    @Override
    public void next(ReservationManager.ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {
        // Last step of the flow; a forward move is treated as an error.
        throw new RuntimeException("Cannot go next from ReserveConfirmAcceptedFragment");
    }

    @Override
    public void onClick(View v) {
        // Uses the id saved in configure(), then finishes the activity so back skips this screen.
        final Intent i = new Intent(getActivity(), ReservationDetailsActivity.class);
        i.putExtra(RideDetailsReservationFragment.KEY_RESERVATION_ID, mReservationId);
        startActivity(i);
        getActivity().finish();
    }
}
