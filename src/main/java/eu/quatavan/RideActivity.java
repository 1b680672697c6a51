/*
 * Shows the day view of one ride, either a driver's route or a passenger's reservation, chosen
 * from the launch extras. A route id takes precedence over a reservation id, and with neither the
 * server is asked for the next trip, showing an empty screen when there is none. A missing trip
 * date is fetched through the matching manager before the view is shown. gotoRide records the ride
 * it shows in mType, mId and mDate and skips replacing the fragment when a request matches that
 * ride, unless a new intent forced it. From the day view, match and reservation details are pushed
 * onto the back stack with slide animations.
 */
package eu.quatavan;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.SlidingMenuManager;
import eu.quatavan.model.home.HomeEmptyFragment;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.model.ride.RideDayFragment;
import eu.quatavan.model.ride.RideDayReservationFragment;
import eu.quatavan.model.ride.RideDayRouteFragment;
import eu.quatavan.model.ride.RideDetailsMatchFragment;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.model.ride.RideGeneral;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;

import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RideActivity extends BaseActionBarActivity implements RideDayFragment.RequestNextFragmentListener {

    private static final String TAG = RideActivity.class.getName();

    /**
     * Set by onNewIntent so that the next gotoRide replaces the fragment even for the same ride;
     * gotoRide resets it.
     */
    private boolean mNewIntent  = false;

    /**
     * Together with mId and mDate, the ride currently shown, which isChange compares against.
     */
    private RideGeneral.RideType mType;
    private int      mId;
    private SqlDate  mDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only when no fragment fills the content view, so a recreated activity keeps its
        // restored fragment.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            redirector(getIntent().getExtras());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: intent=" + intent);
        mNewIntent = true;

        redirector(intent.getExtras());
    }

    private void redirector(Bundle extra) {
        // A route id is checked first, so it wins when both ids are present.
        if (extra != null && extra.containsKey(Base.KEY_ROUTE_ID)) {
            final int idRoute = extra.getInt(Base.KEY_ROUTE_ID);
            SqlDate date      = (SqlDate) extra.getSerializable(Base.KEY_TRIP_DATE);
            if (date == null) {
                // Without a date, the route is loaded and its trip date is used.
                RouteManager.getInstance().getRoute(idRoute, null,
                        details -> gotoRide(RideGeneral.RideType.ROUTE, idRoute, details.trip.date));
            } else {
                gotoRide(RideGeneral.RideType.ROUTE, idRoute, date);
            }
        } else if (extra != null && extra.containsKey(Base.KEY_RESERVATION_ID)) {
            final int idReservation = extra.getInt(Base.KEY_RESERVATION_ID);
            SqlDate date      = (SqlDate) extra.getSerializable(Base.KEY_TRIP_DATE);
            if (date == null) {
                // Likewise, a reservation without a date takes the date from the loaded
                // reservation.
                ReservationManager.getInstance().getReservation(idReservation,
                        details -> gotoRide(RideGeneral.RideType.RESERVATION, idReservation, details.date));
            } else {
                gotoRide(RideGeneral.RideType.RESERVATION, idReservation, date);
            }
        } else {
            // No extras, or neither id among them, falls back to the next upcoming trip.
            gotoFirstTrip();
        }
    }

    private void gotoFirstTrip() {
        // Go to next trip or show empty journals

        // Request next trip
        RideApi.getNextTrip(new RestCallback<RideApi.GetNextTripResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {
                restError.show();
            }

            @Override
            public void success(RideApi.GetNextTripResponse resp, Response response) {
                // A null idRoute means the user has no upcoming trip.
                if (resp.idRoute != null) {
                    Log.d(TAG, "gotoFirstTrip: idRoute=" + resp.idRoute + ", date=" + resp.date);

                    gotoRide(RideGeneral.RideType.ROUTE, resp.idRoute, resp.date);
                } else {
                    Log.d(TAG, "gotoFirstTrip: no routes");

                    // Show empty fragment
                    getSupportFragmentManager().beginTransaction()
                            .replace(android.R.id.content, new HomeEmptyFragment())
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    private void gotoRide(RideGeneral.RideType rideType, int rideId, SqlDate rideDate) {
        // Possible renewing of journals activity

        Log.d(TAG, "gotoRide: idRoute=" + rideId + ", date=" + rideDate);

        // The callers include network callbacks, which can arrive after the activity has started
        // finishing.
        if (isFinishing()) {
            return;
        }

        // A new intent always replaces the fragment, even when the ride is unchanged.
        if (mNewIntent) {
            mNewIntent = false;

            Log.d(TAG, "gotoRide: NEW_INTENT" +
                    " fromType=" + mType + "fromId=" + mId + ", fromDate=" + mDate +
                    ", toType=" + rideType + ", toId=" + rideId + ", toDate=" + rideDate);
        } else if (!isChange(rideType, rideId, rideDate)) {

            Log.d(TAG, "gotoRide: NO_CHANGE" +
                    " fromType=" + mType + "fromId=" + mId + ", fromDate=" + mDate +
                    ", toType=" + rideType + ", toId=" + rideId + ", toDate=" + rideDate);

            return;
        }

        // Recorded before the fragment is built, so later calls compare against this ride.
        mType = rideType;
        mId   = rideId;
        mDate = rideDate;

        setProgressBarForceHide();

        Fragment fragmentNew     = null;

        // Create fragment for the ride type
        Bundle bundle = new Bundle();
        // For example, ROUTE 12 on a date builds a RideDayRouteFragment with KEY_ROUTE_ID 12 and
        // KEY_TRIP_DATE set to that date.
        switch (mType) {
            case ROUTE:
                fragmentNew = new RideDayRouteFragment();
                bundle.putInt(Base.KEY_ROUTE_ID, rideId);
                bundle.putSerializable(Base.KEY_TRIP_DATE, rideDate);
                break;

            case RESERVATION:
                fragmentNew = new RideDayReservationFragment();
                bundle.putInt(Base.KEY_RESERVATION_ID, rideId);
                bundle.putSerializable(Base.KEY_TRIP_DATE, rideDate);
                break;

            default:
                break;
        }

        fragmentNew.setArguments(bundle);

        // commitAllowingStateLoss lets this run from a network callback that arrives after the
        // state was saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragmentNew)
                .commitAllowingStateLoss();
    }

    /**
     * Returns false only for the same type and id with either no requested date or an equal date.
     * For example, with ROUTE 7 on day D shown, ROUTE 7 with null gives false, ROUTE 7 on D gives
     * false, and ROUTE 7 on another day, or any other id, gives true.
     */
    private boolean isChange(RideGeneral.RideType rideType, int rideId, SqlDate rideDate) {
        if (mType == rideType && mId == rideId) {
            if (rideDate == null) {
                return false;
            }

            // A null recorded date paired with a non-null requested date counts as a change.
            if (mDate != null && mDate.equals(rideDate)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected int getContentLayoutResId() {
        // No layout resource is given; fragments go straight into android.R.id.content.
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);

        SlidingMenuManager manager = SlidingMenuManager.getManager(this);
        // Back is tried in this order: close the open left menu, let the fragment handle it, pop a
        // details screen, then leave the activity.
        if (manager.isLeft() && manager.getMenu().isMenuShowing()) {
            manager.getMenu().toggle();
        } else if (fragment != null && fragment instanceof BaseFragment.OnBackPressedFragment
                && ((BaseFragment.OnBackPressedFragment) fragment).onBackPressed()) {
            // Handled by the fragment
        } else if (fm.getBackStackEntryCount() > 0) {
            // Popping immediately returns at once to the day view under the pushed details screen.
            fm.popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * implements RequestNextFragmentListener
     */
    @Override
    public void gotoMatch(int idReservation, Date date) {
        // The id arrives as idReservation but is stored under the match-id key of the match
        // fragment.
        Bundle bundle = new Bundle();
        bundle.putInt(RideDetailsMatchFragment.KEY_MATCH_ID, idReservation);
        bundle.putSerializable(RideDetailsMatchFragment.KEY_DATE, date);

        Fragment fragment = new RideDetailsMatchFragment();
        fragment.setArguments(bundle);

        // The first two animations play when the screen is pushed, and the right-side pair plays
        // when back pops it.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.push_left_in_slow,
                        R.anim.push_left_out_slow,
                        R.anim.push_right_in_slow,
                        R.anim.push_right_out_slow)
                .replace(android.R.id.content, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void gotoReservation(int idReservation, Role role) {
        Bundle bundle = new Bundle();
        // The role argument is not put into the bundle; the fragment only gets the reservation id.
        bundle.putInt(RideDetailsReservationFragment.KEY_RESERVATION_ID, idReservation);

        Fragment fragment = new RideDetailsReservationFragment();
        fragment.setArguments(bundle);

        // Added to the back stack like the match screen, so back returns to the day view.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.push_left_in_slow,
                        R.anim.push_left_out_slow,
                        R.anim.push_right_in_slow,
                        R.anim.push_right_out_slow)
                .replace(android.R.id.content, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }
}
