package eu.quatavan.model.ride;

import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.UserDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.lib.Common;
import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.model.user.UserDetailsFragment;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;

/**
 * Ride details of one reservation, loaded by id through ReservationManager. The driver answers a
 * waiting reservation with accept or decline; otherwise the reservation can be cancelled from the
 * menu while its status allows it. The views are the ones RideDetailsFragment binds.
 */
public class RideDetailsReservationFragment extends RideDetailsFragment implements View.OnClickListener {

    public static final String KEY_RESERVATION_ID = RideDetailsReservationFragment.class.getName() + ".KEY_RESERVATION_ID";

    private ReservationDetails mReservation;

    /**
     * Accept and decline report here. The manager has already stored the new status in the cached
     * reservation, which is the object shown, so configuring again shows it.
     */
    private final ReservationManager.OnManageReservationListener mManageListener = (result, restError) -> {

        setProgressBarVisibility(View.GONE);
        if (!isAdded()) {
            return;
        }

        if (restError != null) {
            restError.show();
            mResBtnAccept.setEnabled(true);
            mResBtnCancel.setEnabled(true);
            return;
        }

        RideDayFragment.invalidate(getContext());
        HomeFragment.invalidate(getContext());
        configure();
    };

    @Override
    public void onMapInitialized(SupportMapFragment mapFragment, GoogleMap googleMap) {
        super.onMapInitialized(mapFragment, googleMap);
        // configureLayout() draws the spots on the map, so loading waits for it.
        load();
    }

    /**
     * A missing KEY_RESERVATION_ID reads as 0, and nothing is loaded.
     */
    private void load() {
        Bundle args = getArguments();
        if (args != null) {
            int idReservation = args.getInt(KEY_RESERVATION_ID, 0);
            if (idReservation > 0) {
                load(idReservation);
            }
        }
    }

    private void load(int idReservation) {

        Validate.notZero(idReservation, "idReservation");
        Validate.If(!mMapFragment.isInitialized(), "Map not initialized");

        setProgressBarVisibility(View.VISIBLE);
        ReservationManager.getInstance().getReservation(idReservation, reservation -> {

            setProgressBarVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }

            mReservation = reservation;
            Validate.notNull(mReservation, "reservation");
            RideDetailsReservationFragment.this.configure();
        });
    }

    /**
     * The other side of the reservation: the passenger for its driver, the driver for its
     * passenger.
     */
    private Role getOtherRole() {
        return mReservation.getRole(mMe.idUser).flip();
    }

    /**
     * Only the driver answers, because ReservationManager accepts and declines as the driver.
     */
    private boolean canAnswer() {
        return mReservation.getRole(mMe.idUser) == Role.DRIVER && mReservation.canByAcceptedBy(mMe.idUser);
    }

    @Override
    protected void configureLayout() {

        Validate.notNull(mReservation, "mReservation");

        getActivity().setTitle(R.string.reservation_details);

        // User info

        final Role otherRole = getOtherRole();
        final User other = mReservation.getUser(otherRole);

        mUserPhoto.load(other.pictureUrl);

        final SpannableStringBuilder userName = new SpannableStringBuilder();
        userName.append(other.display).append(' ');
        userName.append(getString(otherRole.getLabelResId()),
                new RelativeSizeSpan(0.8f), new ForegroundColorSpan(getResources().getColor(R.color.text_muted)), new StyleSpan(0));
        mUserName.setText(userName);

        mStarsFragment.load(other.idUser);
        if (other.carnetPosition != null) {
            mCarnetPosition.setText(other.carnetPosition.getDecorated(getActivity()));
            mCarnetPosition.setVisibility(View.VISIBLE);
        }
        else {
            mCarnetPosition.setVisibility(View.GONE);
        }

        // Spots

        mSpotsList.setSpots(mReservation.spots);
        mSpotsList.setVisibility(View.VISIBLE);
        mMapFragment.clearMap();
        mMapFragment.setSpots(mReservation.spots);

        // When and where

        final SpannableStringBuilder term = new SpannableStringBuilder();
        term.append(mReservation.getTerm(true));

        final Spots.Spot from = mReservation.spots.getSpot(Spots.Spot.SpotType.FROM);
        if (from.estimated) {
            term.append('\n');
            term.append(getString(R.string.route_details_estimated_time), new RelativeSizeSpan(0.6f));
        }

        mTerm.setText(term);

        // Rooms

        final SpannableStringBuilder rooms = new SpannableStringBuilder();
        rooms.append(String.valueOf(mReservation.rooms));
        rooms.append(' ');
        rooms.append(getResources().getQuantityString(R.plurals.seats, mReservation.rooms));
        mRooms.setText(rooms);
        mRoomsContainer.setVisibility(View.VISIBLE);
        mRoomsSeparator.setVisibility(View.VISIBLE);

        // Price

        mPrice.setText(mReservation.price.getDecorated());

        showPaymentAndDistances(mReservation.payment, mReservation.spots);
    }

    @Override
    protected void configureAction() {

        if (!isAdded()) {
            return;
        }

        Validate.notNull(mReservation, "mReservation");

        mMatchStatus.setVisibility(View.GONE);
        mMatchFooter.setVisibility(View.GONE);

        // The status text is null for a status or initiator it does not cover.
        final String status = mReservation.getStatusText(getResources(), mMe.idUser);
        mResStatus.setText(status);
        mResStatus.setVisibility(status != null ? View.VISIBLE : View.GONE);

        mResFooter.setVisibility(canAnswer() ? View.VISIBLE : View.GONE);
        mResBtnAccept.setEnabled(true);
        mResBtnCancel.setEnabled(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cancel is offered once the reservation is loaded, when it is not waiting for this
        // driver's answer and its status still allows it.
        menu.findItem(R.id.action_reservation_cancel).setVisible(mReservation != null && !canAnswer() && mReservation.canBeCancelled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_reservation_cancel:
                cancelReservation();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * ReservationManager asks for confirmation first, and reports false when the user backs out.
     */
    private void cancelReservation() {

        ReservationManager.getInstance().cancel(mReservation.idReservation, mReservation.getRole(mMe.idUser), (result, restError) -> {

            if (!result || !isAdded()) {
                return;
            }

            RideDayFragment.invalidate(getContext());
            HomeFragment.invalidate(getContext());
            configure();
        }, getActivity());
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        if (mReservation == null) {
            return;
        }
        switch (v.getId()) {

            case R.id.btn_accept:
                mResBtnAccept.setEnabled(false);
                mResBtnCancel.setEnabled(false);
                setProgressBarVisibility(View.VISIBLE);
                ReservationManager.getInstance().accept(mReservation.idReservation, mManageListener);
                break;

            case R.id.btn_cancel:
                mResBtnAccept.setEnabled(false);
                mResBtnCancel.setEnabled(false);
                setProgressBarVisibility(View.VISIBLE);
                ReservationManager.getInstance().decline(mReservation.idReservation, mManageListener);
                break;

            default:
                break;
        }
    }

    @Override
    protected void call() {
        if (mReservation != null) {
            Common.call(getActivity(), mReservation.getUser(getOtherRole()).idUser);
        }
    }

    @Override
    protected void startConversation() {
        if (mReservation != null) {

            final Intent intent = new Intent(getActivity(), ConversationActivity.class);
            // This key is a literal string and must match the key the conversation screen reads.
            intent.putExtra("eu.quatavan.ConversationFragment.KEY_CONVERSATION_CONTEXT", mReservation.getConversationContext(getOtherRole()));
            Base.startActivityIfLogged(getActivity(), intent);
        }
    }

    @Override
    protected void showUserDetails() {
        if (mReservation != null) {

            final Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
            intent.putExtra(UserDetailsFragment.KEY_CONVERSATION_CONTEXT, mReservation.getConversationContext(getOtherRole()));
            startActivity(intent);
        }
    }
}
