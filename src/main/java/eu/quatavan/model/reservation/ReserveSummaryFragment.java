/*
 * Shows the last review step of a reservation and lets the user submit it. The host calls
 * configure with the reservation context and the route. For a passenger, the screen is filled at
 * once from the route's driver. For a driver, the passenger's profile is fetched first and the
 * screen is filled in the callback. The next button first checks that the current user has a
 * verified phone, sending them to FillPhoneActivity if not, and then asks the listener to reserve.
 * Once a reservation comes back, next picks the confirmation screen from its status and pushes it
 * onto the back stack.
 */
package eu.quatavan.model.reservation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.FillPhoneActivity;
import eu.quatavan.HelpActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.model.reservation.ReservationManager.ReservationContext;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.user.RatingStarsFragment;
import eu.quatavan.model.user.UserManager;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.user.UserDetails;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;
import eu.quatavan.widget.UrlImageView;

/**
 * Summary step of the reservation flow; it collects no input from the user, so fill is left empty
 * and only configure and next do work.
 */
public class ReserveSummaryFragment extends ReserveBaseFragment {

    private static final String TAG = ReserveSummaryFragment.class.getName();

    @BindView(R.id.user_photo) UrlImageView mUserPhoto;
    @BindView(R.id.user_name) IconTextView mUserName;
    @BindView(R.id.spots_list) SpotsListView mSpotsListView;
    @BindView(R.id.term) IconTextView mTerm;
    @BindView(R.id.rooms) IconTextView mRooms;
    @BindView(R.id.price) IconTextView mPrice;
    @BindView(R.id.payment) IconTextView mPayment;
    @BindView(R.id.status) IconTextView mStatus;
    @BindView(R.id.btn_next) OtoButton mBtnNext;

    /**
     * Nested rating widget, found by id in onCreateView; the private configure loads it with the
     * id of whichever user is shown.
     */
    private RatingStarsFragment mRatingStarsFragment;

    /**
     * Reservation context and route, stored by the public configure; the private configure reads
     * both, so it must not run before they are set.
     */
    private ReservationContext mData;
    private RouteDetails mRoute;

    /**
     * Set only for the DRIVER role, by the user lookup in configure; the PASSENGER branch never
     * reads it.
     */
    private UserDetails mPassenger;

    /**
     * Read once when the fragment is constructed, then checked for phone presence and verification
     * on every button press.
     */
    private OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reservation_summary__fragment, container, false);

        ButterKnife.bind(this, view);

        // The rating fragment is declared in the layout, so it is looked up through the child
        // fragment manager after inflation rather than created here.
        mRatingStarsFragment = (RatingStarsFragment) getChildFragmentManager()
                .findFragmentById(R.id.rating_stars_fragment);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnNext.setOnClickListener(view1 -> {
            // A missing phone and an unverified phone both route through phone entry; the
            // reservation goes ahead directly only when both checks pass.
            if (!mMe.hasPhone() || !mMe.phoneVerified) {
                // The request code is built from FillPhoneActivity by the same call that
                // onActivityResult compares against, so the two must stay identical.
                startActivityForResult(new Intent(getActivity(), FillPhoneActivity.class), Base.getClass16BitHashCode(FillPhoneActivity.class));
            } else {
                mListener.reserve(ReserveSummaryFragment.this);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Base.getClass16BitHashCode(FillPhoneActivity.class)) {
            // Only a successful phone entry continues to the reservation; any other result leaves
            // the user on this screen with nothing sent.
            if (resultCode == Activity.RESULT_OK) {
                mListener.reserve(ReserveSummaryFragment.this);
            }
        } else {
            // Results for other request codes are left to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void configure(ReservationContext reservationContext, RouteDetails routeDetails, ReservationDetails reservationDetails) {
        // The context, its role and a non-zero route id are required up front; a failure here
        // stops before any field is assigned.
        Validate.notNull(reservationContext, "mData");
        Validate.notNull(reservationContext.role, "role");
        Validate.notZero(reservationContext.idRoute, "idRoute");

        mData = reservationContext;
        mRoute = routeDetails;

        // A role matching neither case leaves the screen unfilled.
        switch (mData.role) {
            case DRIVER:
                // A driver reviews a passenger's request, so a non-zero passenger id is required
                // before the lookup.
                Validate.notZero(mData.idPassenger, "idRoute");
                setProgressBarVisibility(View.VISIBLE);
                // The progress bar stays visible until the lookup calls back; the views are filled
                // only then, because the DRIVER branch of configure reads mPassenger.
                UserManager.getInstance().getUser(mData.idPassenger, passenger -> {
                    setProgressBarVisibility(View.GONE);
                    mPassenger = passenger;

                    // The callback can arrive after the fragment was detached; this check skips
                    // filling views and reading resources then, though mPassenger is still stored.
                    if (isAdded()) {
                        configure();
                    }
                });
                break;
            case PASSENGER:
                configure();
                break;
        }
    }

    @Override
    public void fill(ReservationContext reservationContext) {

    }

    /**
     * Chooses the confirmation screen from the status of the reservation the listener got back.
     */
    @Override
    public void next(ReservationContext reservationContext, RouteDetails route, ReservationDetails reservation) {
        Validate.notNull(reservation, "reservation");

        ReserveBaseFragment fragment;
        switch (reservation.status) {
            // default shares the ACCEPTED case, so any status other than WAITING shows the
            // accepted screen.
            default:
            case ACCEPTED:
                fragment = new ReserveConfirmAcceptedFragment();
                break;
            case WAITING:
                fragment = new ReserveConfirmWaitingFragment();
                break;
        }

        // replace plus addToBackStack lets the back button return to this summary; the four
        // animations cover moving forward and popping back.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.push_left_in_slow, R.anim.push_left_out_slow,
                        R.anim.push_right_in_slow, R.anim.push_right_out_slow
                )
                .replace(R.id.content, fragment, fragment.getClass().getName())
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    /**
     * Fills every view from mData, mRoute and, for drivers, mPassenger; it runs only after those
     * are set.
     */
    private void configure() {
        switch (mData.role) {
            case PASSENGER:
                // A passenger sees the route's driver, so the photo, name and rating all come from
                // mRoute.driver.
                mUserPhoto.load(mRoute.driver.pictureUrl);

                SpannableStringBuilder userNameBuilder1 = new SpannableStringBuilder();
                userNameBuilder1.append(mRoute.driver.display);
                userNameBuilder1.append(' ');
                // The role label follows the name after a space, at 80% size in the muted text
                // color.
                userNameBuilder1.append(getString(R.string.driver), new RelativeSizeSpan(0.8f), new ForegroundColorSpan(getResources().getColor(R.color.text_muted)));
                mUserName.setText(userNameBuilder1);

                mRatingStarsFragment.load(mRoute.driver.idUser);

                break;
            case DRIVER:
                // A driver sees the requesting passenger fetched in configure.
                mUserPhoto.load(mPassenger.pictureUrl);

                SpannableStringBuilder userNameBuilder2 = new SpannableStringBuilder();
                userNameBuilder2.append(mPassenger.display);
                userNameBuilder2.append(' ');
                userNameBuilder2.append(getString(R.string.passenger), new RelativeSizeSpan(0.8f), new ForegroundColorSpan(getResources().getColor(R.color.text_muted)));
                mUserName.setText(userNameBuilder2);

                mRatingStarsFragment.load(mPassenger.idUser);

                break;
        }

        mSpotsListView.setSpots(mRoute.spots);
        mSpotsListView.setVisibility(View.VISIBLE);

        SpannableStringBuilder termBuilder = new SpannableStringBuilder();

        // In both date types the time shown is the one on the route's FROM spot.
        Spots.Spot spotFrom = mRoute.spots.getSpot(Spots.Spot.SpotType.FROM);

        // getDateType selects between a repeating schedule and a single date; both branches add
        // the departure time and, if it is estimated, a smaller note on its own line.
        switch (mData.getDateType()) {
            case PERIODIC:
                // Periodic term: weekdays, then the time, then an optional estimated note at 60%
                // size, then start and end lines, each added only when its date is non-null.
                termBuilder.append(DateUtils.daysToString(mData.days));
                termBuilder.append(", ");
                termBuilder.append(DateUtils.format(DateUtils.Format.OTO_TIME, spotFrom.time));
                if (spotFrom.estimated) {
                    termBuilder.append('\n');
                    termBuilder.append(getString(R.string.route_details_estimated_time), new RelativeSizeSpan(0.6f));
                }
                if (mData.dateFrom != null) {
                    termBuilder.append("\n");
                    termBuilder.append(getString(R.string.from_day_));
                    termBuilder.append(' ');
                    termBuilder.append(DateUtils.getRelativeDateString(mData.dateFrom, false));
                }
                if (mData.dateTo != null) {
                    termBuilder.append("\n");
                    termBuilder.append(getString(R.string.to_day_));
                    termBuilder.append(' ');
                    termBuilder.append(DateUtils.getRelativeDateString(mData.dateTo, false));
                }
                break;
            case SET:
                // Single trip: the relative date of mData.date, then the time.
                termBuilder.append(DateUtils.getRelativeDateString(mData.date, false));
                termBuilder.append(", ");
                termBuilder.append(DateUtils.format(DateUtils.Format.OTO_TIME, spotFrom.time));
                if (spotFrom.estimated) {
                    termBuilder.append('\n');
                    termBuilder.append(getString(R.string.route_details_estimated_time), new RelativeSizeSpan(0.6f));
                }
                break;
        }

        mTerm.setText(termBuilder);

        // The price object supplies its own formatted text.
        mPrice.setText(mRoute.price.getDecorated());

        // The price's payment flag selects between two forms of the payment line: a text with a
        // tappable help link, or a single string resource.
        if (mRoute.price.payment) {
            SpannableStringBuilder paymentBuilder = new SpannableStringBuilder();
            paymentBuilder.append(getString(R.string.automatically_after_trip));
            paymentBuilder.append(". ");

            paymentBuilder.append("\n");

            // The clickable span opens the help page on how payments work.
            paymentBuilder.append(getString(R.string._how_payments_works), new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    HelpActivity.startUrl(getContext(), R.string.post_how_payments_works);
                }
            });

            // LinkMovementMethod makes the span respond to taps, and the transparent highlight
            // hides the tap highlight.
            mPayment.setMovementMethod(LinkMovementMethod.getInstance());
            mPayment.setHighlightColor(Color.TRANSPARENT);
            mPayment.setText(paymentBuilder);
        } else {
            mPayment.setText(R.string.cash_to_driver);
        }

        // Seats line: the count, then a plural word. For example, rooms 3 gives "3 " followed by
        // the form getQuantityString picks for 3.
        SpannableStringBuilder roomsBuilder = new SpannableStringBuilder();
        roomsBuilder.append(String.valueOf(mData.rooms));
        roomsBuilder.append(' ');
        roomsBuilder.append(getResources().getQuantityString(R.plurals.seats, mData.rooms));
        mRooms.setText(roomsBuilder);

        // A 20dp white arrow icon is drawn left of the status text, with 10dp padding between
        // them.
        IconDrawable acceptationDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_arrow_circle_o_right).colorRes(R.color.white).sizeDp(20);
        mStatus.setCompoundDrawablePadding(DisplayHelper.dip(10));
        mStatus.setCompoundDrawablesWithIntrinsicBounds(acceptationDrawable, null, null, null);

        SpannableStringBuilder acceptationBuilder = new SpannableStringBuilder();
        acceptationBuilder.append(getString(R.string.acceptation), new StyleSpan(Typeface.BOLD));
        acceptationBuilder.append(' ');

        // Status text: a bold label followed by a message chosen by status and, for WAITING, by
        // role.
        switch (mData.status) {
            // For WAITING the text is set and the method returns inside the switch; a role
            // matching neither inner case reaches the next line, which sets the label alone.
            case WAITING:
                switch (mData.role) {
                    case PASSENGER:
                        acceptationBuilder.append(getString(R.string.driver_confirm_needed));
                        mStatus.setText(acceptationBuilder);
                        return;
                    case DRIVER:
                        acceptationBuilder.append(getString(R.string.passenger_confirm_needed));
                        mStatus.setText(acceptationBuilder);
                        return;
                }

                mStatus.setText(acceptationBuilder);
                return;
            case ACCEPTED:
                acceptationBuilder.append(getString(R.string.automatically));
                break;
            // Any status other than WAITING or ACCEPTED throws here, after the other views have
            // already been filled.
            default:
                throw new IllegalArgumentException("Unsupported status");
        }

        // Reached only for ACCEPTED.
        mStatus.setText(acceptationBuilder);
    }

}
