/*
 * Runs the steps of booking a seat on a route. On first creation it loads either a match, by id,
 * or a route's details, by route context, and then shows the first step: a summary, or a term
 * choice when no date is fixed. After that it is the listener through which each step fragment is
 * configured, moves forward and asks the server to reserve. The steps share three objects held
 * here: the reservation context in mData, the route details in mRoute and the server reservation
 * in mReservation. These are saved across recreation, the two details objects as JSON strings. Two
 * flags control back navigation: mCanGoBack and mPendingReserve.
 */
package eu.quatavan;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.model.reservation.ReserveBaseFragment;
import eu.quatavan.model.reservation.ReserveSummaryFragment;
import eu.quatavan.model.reservation.ReserveTermFragment;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.gson.Gson;
import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.suggestion.SuggestionApi;
import eu.quatavan.rest.model.suggestion.SuggestionDetails;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;

import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReservationActivity extends BaseActionBarActivity implements ReserveBaseFragment.OnCompleteListener {

    private static final String TAG = ReservationActivity.class.getName();
    /**
     * Prefixing each state key with the canonical class name keeps it apart from other keys stored
     * in the same Bundle.
     */
    private static final String KEY_DATA = ReservationActivity.class.getCanonicalName() + ".KEY_DATA";
    private static final String KEY_ROUTE = ReservationActivity.class.getCanonicalName() + ".KEY_ROUTE";
    private static final String KEY_RESERVATION = ReservationActivity.class.getCanonicalName() + ".KEY_RESERVATION";
    private static final String KEY_CAN_GO_BACK = ReservationActivity.class.getCanonicalName() + ".KEY_CAN_GO_BACK";

    /**
     * The first step fragment, set once route details arrive; onBackPressed gives it the first
     * chance to handle back.
     */
    private ReserveBaseFragment mFragment;

    private RouteDetails mRoute;
    /**
     * Shared manager used both to place the reservation and to fetch its details afterwards.
     */
    private ReservationManager mResManager = ReservationManager.getInstance();
    /**
     * Steps read this context through configure and write their input into it through fill; it
     * starts empty and is first filled from the suggestion or the route.
     */
    private ReservationManager.ReservationContext mData = new ReservationManager.ReservationContext();
    /**
     * Stays null until the server accepts a reservation and its details are fetched in reserve.
     */
    private ReservationDetails mReservation;

    @BindView(R.id.loader)
    FrameLayout mLoader;

    /**
     * Cleared once the server accepts a reservation, so back then leaves the activity instead of
     * popping earlier steps.
     */
    private boolean mCanGoBack = true;

    /**
     * True while the reserve request is in flight; onBackPressed ignores back during that time.
     */
    private boolean mPendingReserve = false;


    /**
     * Activity Configuration and Lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        // The loader covers the screen only while a reservation is being placed.
        mLoader.setVisibility(View.GONE);

        if (savedInstanceState != null) {
            // The shown step comes back by itself; the fields it is configured with come from
            // onSaveInstanceState.
            mData = savedInstanceState.getParcelable(KEY_DATA);
            mRoute = Gson.getInstance().fromJson(savedInstanceState.getString(KEY_ROUTE), RouteDetails.class);
            mReservation = Gson.getInstance().fromJson(savedInstanceState.getString(KEY_RESERVATION), ReservationDetails.class);
            mCanGoBack = savedInstanceState.getBoolean(KEY_CAN_GO_BACK);
        } else if (!isFinishing()) {

            // Check call arguments
            Bundle bundle = getIntent().getExtras();
            // The extras must be present, because both the match path and the route path read
            // their input from them.
            Validate.notNull(bundle, "bundle");

            // A missing match id reads as 0, which selects the route path; only a positive id
            // loads a match.
            int matchId = bundle.getInt(Base.KEY_MATCH_ID, 0);
            final RouteManager.RouteContext context = bundle.getParcelable(Base.KEY_ROUTE_CONTEXT);

            if (matchId > 0) {
                Date matchDate = (Date) bundle.getSerializable(Base.KEY_MATCH_DATE);

                setProgressBarVisibility(View.VISIBLE);
                // Load match details
                SuggestionApi.getMatch(matchId, matchDate, new RestCallback<SuggestionApi.MatchResponse>() {
                    @Override
                    public void failure(RestError restError, RetrofitError retrofitError) {
                        setProgressBarVisibility(View.GONE);
                        restError.show();
                    }

                    @Override
                    public void success(SuggestionApi.MatchResponse matchResponse, Response response) {
                        setProgressBarVisibility(View.GONE);
                        // The match only fills the context; createFromMatch still has to load the
                        // route before any step can be shown.
                        createFromMatch(matchResponse.match);
                    }
                });
            } else {

                if (context == null) {
                    // Thrown when neither a positive match id nor a route context was passed.
                    throw new IllegalArgumentException("Needed arguments mismatch");
                }

                setProgressBarVisibility(View.VISIBLE);

                // Check route details
                RouteApi.getDetails(context, new RestCallback<RouteApi.RouteDetailsResponse>() {
                    @Override
                    public void failure(RestError restError, RetrofitError retrofitError) {
                        setProgressBarVisibility(View.GONE);
                        restError.show();
                    }

                    @Override
                    public void success(RouteApi.RouteDetailsResponse details, Response response) {
                        setProgressBarVisibility(View.GONE);
                        // context.date may be null, in which case createFromRoute offers a term
                        // choice for routes that run on several days.
                        createFromRoute(details.details, context.date);
                    }
                });
            }
        }
    }

    /**
     * Fills the context from the suggestion and then passes that same context to
     * RouteApi.getDetails as the route query; a match always goes straight to the summary step,
     * with no term choice.
     */
    private void createFromMatch(SuggestionDetails suggestion) {
        mData.fill(suggestion);

        // The context is filled even when finishing, but the network request is skipped.
        if (isFinishing()) {
            return;
        }

        // Check route details
        setProgressBarVisibility(View.VISIBLE);
        RouteApi.getDetails(mData, new RestCallback<RouteApi.RouteDetailsResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {
                setProgressBarVisibility(View.GONE);
                restError.show();
            }

            @Override
            public void success(RouteApi.RouteDetailsResponse details, Response response) {
                setProgressBarVisibility(View.GONE);
                if (details.details == null) {
                    return;
                }

                // The response can arrive after the activity has started finishing, and then no
                // step should be committed.
                if (isFinishing()) {
                    return;
                }

                // Set route details for processing
                mRoute = details.details;
                Validate.notNull(mRoute, "mRoute");

                // Create fragment for reserve details
                mFragment = new ReserveSummaryFragment();
                Validate.notNull(mFragment, "mFragment");

                // Not added to the back stack, so this first step is the root that back cannot
                // pop.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, mFragment)
                        .commit();
            }
        });
    }

    /**
     * Picks the first step: the summary when a date is known, either because the route runs once
     * or because the caller gave a date; otherwise the term step, where the user picks dates.
     */
    private void createFromRoute(RouteDetails details, Date date) {
        if (details == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        mRoute = details;
        // The route fills the context first, and the branches below then override date and days.
        mData.fill(mRoute);

        // A one-time route carries its own date, so no term choice is needed.
        if (mRoute.isSingle()) {
            mData.date = mRoute.date;
            mData.days = null;

            mFragment = new ReserveSummaryFragment();
        } else if (date != null) {
            // The caller's date wins and days is cleared, so a single day is booked.
            mData.date = date;
            mData.days = null;

            mFragment = new ReserveSummaryFragment();
        } else {
            mFragment = new ReserveTermFragment();

            // The time of the START spot becomes the term step's starting date.
            TimestampDate firstDate = mRoute.spots.getSpot(Spots.Spot.SpotType.START).time;

            Bundle args = new Bundle();

            // The term step is limited to the route's day count and begins at the first departure.
            args.putInt(ReserveTermFragment.KEY_DAYS_LIMIT, mRoute.days);
            args.putSerializable(ReserveTermFragment.KEY_DATE_DATE, firstDate);

            mFragment.setArguments(args);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, mFragment)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_DATA, mData);
        outState.putString(KEY_ROUTE, Gson.getInstance().toJson(mRoute));
        outState.putString(KEY_RESERVATION, Gson.getInstance().toJson(mReservation));
        // mPendingReserve is not saved, so a recreated activity starts with it false.
        outState.putBoolean(KEY_CAN_GO_BACK, mCanGoBack);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so this activity contributes no menu entries.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Do not interrupt if pending operation
        if (mPendingReserve) {
            return;
        }

        boolean isOnBackPressedInside = mFragment != null && mFragment instanceof BaseFragment.OnBackPressedFragment;

        // The step handles back first; only when it is not a back-aware fragment, or returns
        // false, does the activity act.
        if (!isOnBackPressedInside || !((BaseFragment.OnBackPressedFragment) mFragment).onBackPressed()) {
            // Once reserved, mCanGoBack is false, so the earlier steps on the back stack are
            // skipped and the activity closes.
            if (mCanGoBack && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Fragment Handlers
     */
    @Override
    public void onViewCreated(ReserveBaseFragment fragment) {
        // Every step calls this when its view is created; the route must be loaded already, which
        // is why steps are only created after route details arrive.
        Validate.notNull(mData, "mData");
        Validate.notNull(mRoute, "mRoute");

        // mReservation is null before reserving, so steps shown earlier receive no reservation.
        fragment.configure(mData, mRoute, mReservation);
    }

    @Override
    public void gotoNextStep(ReserveBaseFragment fragment) {
        Validate.notNull(mData, "mData");
        Validate.notNull(mRoute, "mRoute");

        // The step first writes its input into mData, so that next decides the following step from
        // the updated context.
        fragment.fill(mData);
        fragment.next(mData, mRoute, mReservation);
    }

    @Override
    public void reserve(final ReserveBaseFragment fragment) {
        if (!(fragment instanceof ReserveSummaryFragment)) {
            // Only the summary step may place a reservation.
            throw new RuntimeException("reserve available only from ReserveSummaryFragment");
        }
        Log.d(TAG, "reserve");

        // Check if trip is own trip and passenger not set
        boolean isOwn  = (OtoSession.getInstance().getUser().idUser == mRoute.driver.idUser);
        boolean isPass = (mData.idPassenger != null);
        if (isOwn && !isPass) {
            Toast.makeText(this, R.string.route_details_cannot_book_place_in_their_own_trip, Toast.LENGTH_SHORT).show();
            return;
        }

        // Request reservation details
        final ReservationManager.OnReservationResponse onReservation = reservation -> {
            mLoader.setVisibility(View.GONE);
            if (reservation != null) {
                mReservation = reservation;
                gotoNextStep(fragment);
            } else {
                Toast.makeText(ReservationActivity.this, R.string.error_something_goes_wrong, Toast.LENGTH_LONG).show();
            }
        };

        // Request reservation at server
        mPendingReserve = true;
        mLoader.setVisibility(View.VISIBLE);
        // Two requests run in sequence: reserve returns an id, then getReservation fetches its
        // details, and the loader stays visible until onReservation runs.
        mResManager.reserve(mData, new ReservationManager.OnReserveResponse() {
            @Override
            public void onError(RestError error) {
                mLoader.setVisibility(View.GONE);
                // Back is allowed again after a failure, and the user stays on the summary step.
                mPendingReserve = false;

                error.show();
            }

            @Override
            public void onSuccess(int reservationId) {
                // The server now holds a reservation, so back navigation through the steps is
                // disabled even if fetching its details later fails.
                mCanGoBack = false;
                // The pending flag clears before the details request, so back is accepted while
                // the details load.
                mPendingReserve = false;
                mResManager.getReservation(reservationId, onReservation);
            }
        });
    }
}
