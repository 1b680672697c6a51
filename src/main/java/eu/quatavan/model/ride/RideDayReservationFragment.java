/*
 * Specializes the ride-day screen for a passenger reservation. Once the map is ready, it reads a
 * reservation id and trip date from the arguments and fetches the ride, or reuses one already
 * loaded. load keeps the ride in mRide. mRide then gates the options menu items, cancellation
 * through ReservationManager and navigation to the reservation details. After each layout
 * configuration, a one-shot layout listener posts a delayed tutorial that highlights the first
 * commuter row and the menu handle.
 */
package eu.quatavan.model.ride;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.snackbar.Snackbar;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.lib.Showcase;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.model.ride.RideDayReservation;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;

import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

public class RideDayReservationFragment extends RideDayFragment {

    private static final String TAG = RideDayReservationFragment.class.getName();

    RideDayReservation mRide;

    /**
     * Runs 800 ms after a layout, so it rechecks isAdded. It uses the first adapter item's bounds
     * when they exist, otherwise the commuter header's.
     */
    Runnable mShowcase = () -> {
        if (!isAdded()) { return; }
        // Prepare item to highlight
        Rect itemRect = getAdapterItemBounds(mCommuterAdapterConverter, 0);
        if (itemRect == null) {
            itemRect = new ViewTarget(mCommuterHeader).getBounds();
        }
        // Prepare menu rect
        Rect menuRect = new ViewTarget(mDragViewHandle).getBounds();
        // A negative inset grows the rect vertically by a quarter of its height on each side.
        // Example: a handle 80 px tall gets inset(0, -20) and becomes 120 px.
        menuRect.inset(0, -menuRect.height() / 4);
        // Show tutorial
        if (itemRect != null && !mFabMenu.isMenuHidden()) {
            Showcase.rideFirstEnter(getActivity(), null, itemRect, mFabMenu, menuRect, 0);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configure views and state
        mBtnChangeTime.setVisibility(View.GONE);
        // Only the not-going entry stays in the floating menu on this screen.
        mBtnChangeType.setVisibility(View.GONE);

        // Appends the bottom placeholder as the last part of the merged list.
        mMergeAdapter.addView(mBottomPlaceHolder);
    }

    @Override
    public void onMapInitialized(SupportMapFragment mapFragment, GoogleMap map) {
        super.onMapInitialized(mapFragment, map);
        Validate.notNull(mMapFragment, "mMapFragment");

        Log.d(TAG, "onMapInitialized: map=" + map);

        // Get arguments
        Bundle args = getArguments();
        Validate.notNull(args, "args");
        // A missing id defaults to 0, which is the value notZero checks against.
        int idReservation = args.getInt(Base.KEY_RESERVATION_ID, 0);
        SqlDate date = (SqlDate) args.getSerializable(Base.KEY_TRIP_DATE);
        Validate.notZero(idReservation, "idReservation");
        Validate.notNull(date, "date");

        // Load ride
        if (mRide != null && !mInvalidate) {
            // Already got ride, ensure view is configured
            configureLayout();
        }
        else {
            // Get ride
            getRide(idReservation, date);
        }
    }

    /**
     * mRide is set before super.load runs, so anything in this class that super.load triggers
     * already sees the new ride.
     */
    protected void load(RideDayReservation ride) {
        mRide = ride;
        super.load(ride);
    }

    @Override
    protected void configureLayout() {
        super.configureLayout();

        // Show tutorial based on dynamic landmarks
        mRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mRecycler.removeOnLayoutChangeListener(this);
                mHandler.postDelayed(mShowcase, 800);
            }
        });
    }

    /**
     * The progress bar covers the request and is hidden on both outcomes. Failure shows the
     * RestError. A success that arrives after the fragment is detached is dropped without loading.
     */
    @Override
    void getRide(int idReservation, SqlDate date) {
        if (!isAdded()) { return; }

        Log.d(TAG, "getRide: id=" + idReservation + ", date=" + date);
        setProgressBarVisibility(View.VISIBLE);
        RideApi.getRideReservation(idReservation, date, new RestCallback<RideApi.RideReservationResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                setProgressBarVisibility(View.GONE);
                restError.show();
            }

            @Override
            public void success(RideApi.RideReservationResponse rideResponse, Response response) {
                setProgressBarVisibility(View.GONE);
                if (!isAdded()) { return; }
                load(rideResponse.ride);
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Details appear whenever a ride is loaded, and cancel appears only while the route is
        // active. A NullPointerException, such as from findItem returning null for an absent item,
        // is swallowed and leaves the menu as the superclass set it.
        try {
            if (mRide != null) {
                menu.findItem(R.id.action_reservation_details).setVisible(true);
                if (mRide.isRouteActive(false)) {
                    menu.findItem(R.id.action_reservation_cancel).setVisible(true);
                }
            }
        }
        catch (NullPointerException ex) { }
    }

    /**
     * Does nothing without a loaded ride or once the fragment is detached. The loader overlay and
     * progress bar cover the passenger cancellation. Success reloads this screen and marks the
     * home screen stale. Failure shows the error message in a long error snackbar on the
     * coordinator.
     */
    @Override
    void removeRide() {
        if (mRide == null || !isAdded()) {
            return;
        }

        setProgressBarVisibility(View.VISIBLE);
        mLoader.setVisibility(View.VISIBLE);
        ReservationManager.getInstance().cancel(mRide.idReservation, Role.PASSENGER, (success, error) -> {
            setProgressBarVisibility(View.GONE);
            mLoader.setVisibility(View.GONE);
            if (error == null) {
                refresh();
                HomeFragment.invalidate(getContext());
            } else {
                SnackbarFactory.with(mCoordinator)
                        .makeError(error.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }, getActivity());
    }

    /**
     * Hands the reservation id to mRequestNextListener with the passenger role. Nothing happens
     * before the ride has loaded.
     */
    @Override
    void showRideDetails() {
        if (mRide == null) {
            return;
        }

        // Invoke listener
        mRequestNextListener.gotoReservation(mRide.idReservation, Role.PASSENGER);
    }
}
