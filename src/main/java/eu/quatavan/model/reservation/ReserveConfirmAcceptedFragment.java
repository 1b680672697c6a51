/*
 * Shows the reservation confirmation screen once a reservation exists, and offers buttons to
 * continue, call or message the other party. The ReservationDetails arrives either through
 * configure() from the reservation flow or through an asynchronous ReservationManager lookup keyed
 * by an id in the fragment arguments. Both paths store it in mReservation and then call
 * configureGui(), which sets the title, shows the other party's photo and builds the info text.
 * The click handlers read mReservation and mMe, so they rely on one of those two paths having
 * completed first.
 */
package eu.quatavan.model.reservation;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.ConversationActivity;
import eu.quatavan.HelpActivity;
import eu.quatavan.R;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.lib.Common;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class ReserveConfirmAcceptedFragment extends ReserveBaseFragment implements View.OnClickListener {
    /**
     * Argument key for the reservation id; a missing key or a value of 0 means onActivityCreated
     * does no lookup and the screen waits for configure().
     */
    public static final String KEY_RESERVATION_ID = ReserveConfirmAcceptedFragment.class.getName() + ".KEY_RESERVATION_ID";

    @BindView(R.id.loader)
    FrameLayout mLoader;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.info_icon)
    ImageView mInfoIcon;
    @BindView(R.id.info_text)
    TextView mInfoText;
    @BindView(R.id.user_photo)
    UrlImageView mUserPhoto;
    @BindView(R.id.btn_next)
    OtoButton mBtnNext;
    @BindView(R.id.btn_call)
    OtoButton mBtnCall;
    @BindView(R.id.btn_message)
    OtoButton mBtnMessage;

    /**
     * Filled by configure() or by the lookup callback; configureGui() and onClick() both read it
     * without further loading.
     */
    private ReservationDetails mReservation;
    private ReservationManager  mResManager = ReservationManager.getInstance();
    /**
     * Captured once when the fragment instance is created; its idUser decides which side of the
     * reservation the current user is on in onClick().
     */
    private OtoPreferences.User mMe         = OtoPreferences.getInstance().getUser();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reservation_confirmation_accepted__fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden by default; it is shown only while a lookup by id is pending.
        mLoader.setVisibility(View.GONE);
        mBtnNext.setOnClickListener(this);
        mBtnCall.setOnClickListener(this);
        mBtnMessage.setOnClickListener(this);
        // Info icon is a Font Awesome glyph drawn 50dp wide in the disabled text colour.
        final IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_info_circle).colorRes(R.color.text_regular_disabled).sizeDp(50);
        mInfoIcon.setImageDrawable(icon);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // 0 is the fallback for a missing key, so it doubles as "no id passed".
            final int reservationIdTmp = args.getInt(KEY_RESERVATION_ID, 0);
            if (reservationIdTmp != 0) {
                mLoader.setVisibility(View.VISIBLE);
                mResManager.getReservation(reservationIdTmp, reservation -> {
                    // The lookup can finish after the fragment has been detached; returning here
                    // keeps the callback away from views and getString(), which throws
                    // IllegalStateException on a detached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    mLoader.setVisibility(View.GONE);
                    mReservation = reservation;
                    configureGui();
                });
            }
        }
    }

    @Override
    public void configure(ReservationManager.ReservationContext context, RouteDetails route, ReservationDetails reservation) {
        // Rejects a null reservation up front, because configureGui() dereferences it and its
        // passenger and driver right away.
        Validate.notNull(reservation, "reservation");
        mReservation = reservation;
        configureGui();
    }

    @Override
    public void next(ReservationManager.ReservationContext context, RouteDetails route, ReservationDetails reservation) {
        // This is the last step of the flow, so a forward move from here is treated as a
        // programming error.
        throw new RuntimeException("Cannot go next from ReserveConfirmAcceptedFragment");
    }

    void configureGui() {
        Validate.notNull(mReservation, "mReservation");

        // A WAITING reservation gets the "added" title. Any other status picks the title from the
        // initiator: a driver-initiated reservation reads as confirmed by the passenger, and a
        // passenger-initiated one as confirmed by the driver.
        if (mReservation.status == Reservation.Status.WAITING) {
            mTitle.setText(R.string.your_reservation_has_been_successful_added);
        } else {
            switch (mReservation.initiator) {
                case DRIVER:
                    mTitle.setText(R.string.your_reservation_has_been_confirmed_by_passenger);
                    break;
                case PASSENGER:
                    mTitle.setText(R.string.your_reservation_has_been_confirmed_by_driver);
                    break;
            }
        }

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // The initiator also decides whose photo appears: for DRIVER it is the passenger's, for
        // PASSENGER the driver's. The same switch picks the matching info text.
        switch (mReservation.initiator) {
            case DRIVER:
                mUserPhoto.load(mReservation.passenger.pictureUrl);
                // Set info text
                builder.append(getString(R.string.reservation_confirm_info_driver));
                // With payment set, the text gains a blank line, two warnings each ending in ". ",
                // and a clickable "how payments works" phrase that opens the help URL.
                if (mReservation.payment) {
                    builder.append("\n");
                    builder.append("\n");
                    builder.append(getString(R.string._payment_from_passenger_will_be_automatically_transferred));
                    builder.append(". ");
                    builder.append("\n");
                    builder.append(getString(R.string._make_sure_you_do_not_get_money_directly_from_the_passenger));
                    builder.append(". ");
                    builder.append(getString(R.string._how_payments_works), new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            HelpActivity.startUrl(getContext(), R.string.post_how_payments_works);
                        }
                    });
                }
                break;
            case PASSENGER:
                mUserPhoto.load(mReservation.driver.pictureUrl);
                // Set info text
                builder.append(getString(R.string.reservation_confirm_info_passenger));
                // Mirror of the driver branch, with the warnings worded for the paying passenger.
                if (mReservation.payment) {
                    builder.append("\n");
                    builder.append("\n");
                    builder.append(getString(R.string._your_payment_for_the_driver_will_be_automatically_transferred));
                    builder.append(". ");
                    builder.append("\n");
                    builder.append(getString(R.string._make_sure_you_do_not_give_money_directly_to_the_driver));
                    builder.append(". ");
                    builder.append(getString(R.string._how_payments_works), new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            HelpActivity.startUrl(getContext(), R.string.post_how_payments_works);
                        }
                    });
                }
                break;
        }
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; the
        // transparent highlight stops the tapped span from showing a selection background.
        mInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        mInfoText.setHighlightColor(Color.TRANSPARENT);
        mInfoText.setText(builder);
    }

    @Override
    public void onClick(View v) {
        final Intent i;
        switch (v.getId()) {
            case R.id.btn_next:
                i = new Intent(getActivity(), ReservationDetailsActivity.class);
                // Passes the reservation id under the details screen's key. The current activity
                // is finished right after, so back does not return to this confirmation.
                i.putExtra(RideDetailsReservationFragment.KEY_RESERVATION_ID, mReservation.idReservation);
                Base.startActivityIfLogged(getActivity(), i);
                getActivity().finish();
                break;
            case R.id.btn_call:
                final int otherId;

                // Works out whether the current user is the driver or the passenger and calls the
                // other one's user id. A role matching neither case makes no call.
                switch (mReservation.getRole(mMe.idUser)) {
                    case DRIVER:
                        otherId = mReservation.passenger.idUser;
                        Common.call(getActivity(), otherId);
                        break;
                    case PASSENGER:
                        otherId = mReservation.driver.idUser;
                        Common.call(getActivity(), otherId);
                        break;
                }
                break;
            case R.id.btn_message:
                i = new Intent(getActivity(), ConversationActivity.class);
                // The conversation context is built from mReservation with the flip() of the
                // current user's role.
                i.putExtra("eu.quatavan.ConversationFragment.KEY_CONVERSATION_CONTEXT", mReservation.getConversationContext(mReservation.getRole(mMe.idUser).flip()));
                Base.startActivityIfLogged(getActivity(), i);
                break;
        }
    }

    /**
     * This step adds nothing to the reservation context.
     */
    @Override
    public void fill(ReservationManager.ReservationContext context) {

    }

}
