/*
 * Shows one day of a route the user offers: it loads the ride and the list of proposed matches,
 * and adds a matches section to the list built by RideDayFragment. When the map is ready,
 * onMapInitialized reuses the loaded ride or calls getRide, which starts two requests at once, one
 * for the ride and one for the matches. configureMatches fills the matches section only when both
 * mRide and mMatches are set, so it does nothing until both responses have arrived. Push messages
 * for this route or the user's reservations, menu actions, route removal and a delayed first-visit
 * showcase all act on the same mRide.
 */
package eu.quatavan.model.ride;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import eu.quatavan.HomeActivity;
import eu.quatavan.R;
import eu.quatavan.ReimbursementActivity;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.lib.Showcase;
import eu.quatavan.lib.recycler.MergeRecyclerAdapter;
import eu.quatavan.model.route.RouteDetailsFragment;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.MqttMessage;
import eu.quatavan.mqtt.api.MqttMatchPush;
import eu.quatavan.mqtt.api.MqttReservationAddedPush;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.model.ride.RideDayRoute;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.suggestion.Suggestion;
import eu.quatavan.rest.model.suggestion.SuggestionApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.CommonListHeader;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

/**
 * {@link Fragment} responsible for ride page.
 */
public class RideDayRouteFragment extends RideDayFragment {
    private static final String TAG = RideDayRouteFragment.class.getName();

    /**
     * Loaded ride for the route and date in the arguments; getRide sets it to null while loading,
     * and menu items and actions do nothing until it is set.
     */
    RideDayRoute mRide;

    CommonListHeader mMatchHeader;
    FrameLayout mMatchLoader;
    RideAdapter.RecyclerViewMatchAdapterConverter mMatchAdapterConverter;
    RideAdapter.RideMatchAdapter mMatchAdapter;
    /**
     * Match suggestions from the last response; null means no response yet, which configureMatches
     * treats differently from an empty list.
     */
    List<Suggestion> mMatches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes this fragment to match and reservation pushes; handleMqttMessage decides
        // which of them concern this screen.
        OtoSession.getInstance().addCallback(this, MqttMatchPush.class);
        OtoSession.getInstance().addCallback(this, MqttReservationAddedPush.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        // The loader is inflated without a parent, so no layout params come from the XML, and the
        // next line sets full-width, wrap-content params for its place in the recycler.
        mMatchLoader = (FrameLayout) inflater.inflate(R.layout.common__endless_adapter__pending_view, null, false);
        mMatchLoader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMatchAdapter = new RideAdapter.RideMatchAdapter(this);
        mMatchAdapterConverter = new RideAdapter.RecyclerViewMatchAdapterConverter(mMatchAdapter);

        mMatchHeader = new CommonListHeader(getContext());
        mMatchHeader.setTitleMarginDp(null, 30, null, null);
        mMatchHeader.setTitle(getString(R.string.proposals));
        mMatchHeader.setEmpty(getString(R.string.proposals_empty_text));
        // In ALWAYS_VISIBLE mode the header stays visible with the empty text when the match
        // adapter has no items.
        mMatchHeader.bindToAdapter(mMatchAdapterConverter, CommonListHeader.Mode.ALWAYS_VISIBLE);

        // Section order in the merged list is loader, header, matches, then the bottom
        // placeholder; the loader and header are added with false here and switched later through
        // setEnabled.
        mMergeAdapter.addView(mMatchLoader, false);
        mMergeAdapter.addView(mMatchHeader, false);
        mMergeAdapter.addAdapter(mMatchAdapterConverter);
        mMergeAdapter.addView(mBottomPlaceHolder);
    }

    @Override
    public void onMapInitialized(SupportMapFragment fragment, GoogleMap map) {
        super.onMapInitialized(fragment, map);

        Validate.notNull(mMapFragment, "mMapFragment");
        Log.d(TAG, "onMapInitialized: map=" + map);

        Bundle args = getArguments();
        Validate.notNull(args, "args");

        // A missing route id falls back to 0, which notZero rejects, so both the id and the date
        // must be in the arguments.
        int idRoute = args.getInt(Base.KEY_ROUTE_ID, 0);
        SqlDate date = (SqlDate) args.getSerializable(Base.KEY_TRIP_DATE);

        Validate.notZero(idRoute, "idRoute");
        Validate.notNull(date, "date");

        // Reuses the cached ride when it exists and nothing has marked it invalid; otherwise both
        // the ride and the matches are fetched again.
        if (mRide != null && !mInvalidate) {
            configureLayout();
        }
        else {
            getRide(idRoute, date);
        }
    }

    @Override
    protected boolean handleMqttMessage(MqttMessage message) {
        boolean handled = false;

        if (message instanceof MqttMatchPush) {
            // A match push counts only when it names the loaded route; before the ride loads,
            // mRide is null and the push is left to the superclass.
            handled = mRide != null && ((MqttMatchPush) message).idRoute == mRide.idRoute;
        }
        else if (message instanceof MqttReservationAddedPush) {
            MqttReservationAddedPush reservationAdded = (MqttReservationAddedPush) message;

            // A reservation counts when the current user has any role in it.
            handled = reservationAdded.reservation.getRole(mMe.idUser) != null;
        }

        return handled || super.handleMqttMessage(message);
    }

    protected void load(RideDayRoute ride) {
        // Stored before super.load so that any work the superclass does on the ride already sees
        // mRide.
        mRide = ride;
        super.load(ride);
    }

    @Override
    protected void configureLayout() {
        // Matches are set up before the superclass layout.
        configureMatches();

        super.configureLayout();
    }

    protected void configureMatches() {
        // The ride and the matches arrive in separate responses; whichever call finds the other
        // one missing returns, and a later call fills the list.
        if (mRide == null || mMatches == null) {
            return;
        }

        mMatchAdapter.clear();

        // Proposals are shown only while the trip is active for the current user; otherwise the
        // header is disabled and the adapter stays empty.
        boolean active = mRide.isTripActive(mMe.idUser, false);
        mMergeAdapter.setEnabled(mMatchHeader, active);

        if (active) {
            mMatchAdapter.addAll(mMatches);
        }

        mMergeAdapter.notifyDataSetChanged();

        // One-shot listener: after the next layout it removes itself and posts mShowcase 800 ms
        // later, so item bounds are measured once the new rows are laid out.
        mRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mRecycler.removeOnLayoutChangeListener(this);
                mHandler.postDelayed(mShowcase, 800);
            }
        });
    }

    @Override
    public void getRide(int idRoute, SqlDate date) {
        // Skips the load when the fragment is not attached, since the callbacks touch views and
        // resources.
        if (!isAdded()) {
            return;
        }

        Log.d(TAG, "getRide: id=" + idRoute + ", date=" + date);

        // Clearing mRide makes configureMatches wait until this ride response arrives, even if the
        // matches come back first.
        mRide = null;
        setProgressBarVisibility(View.VISIBLE);

        RideApi.getRideRoute(idRoute, date).
                observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).
                subscribe(new RestSubscriber<RideApi.RideRouteResponse>() {
                    @Override
                    public void failure(RestError error, RetrofitError originalError) {
                        setProgressBarVisibility(View.GONE);
                        error.show();
                    }

                    @Override
                    public void onNext(RideApi.RideRouteResponse ride) {
                        setProgressBarVisibility(View.GONE);
                        load(ride.ride);
                    }
                });

        // Matches are reset too, so old suggestions are never shown with the new ride.
        mMatches = null;
        mMatchAdapter.clear();

        setProgressBarVisibility(View.VISIBLE);
        // While matches load, the header is hidden and the loader row shown; both match callbacks
        // hide the loader again.
        mMergeAdapter.setEnabled(mMatchHeader, false);
        mMergeAdapter.setEnabled(mMatchLoader, true);

        SuggestionApi.matches(idRoute, date).
                observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).
                subscribe(new RestSubscriber<SuggestionApi.MatchesResponse>() {
                    @Override
                    public void failure(RestError error, RetrofitError originalError) {
                        setProgressBarVisibility(View.GONE);
                        mMergeAdapter.setEnabled(mMatchLoader, false);
                        error.show();
                    }

                    @Override
                    public void onNext(SuggestionApi.MatchesResponse response) {
                        setProgressBarVisibility(View.GONE);
                        mMergeAdapter.setEnabled(mMatchLoader, false);
                        mMatches = response.matches;
                        configureMatches();
                    }
                });
    }

    @Override
    public void onClick(View view, RecyclerView.ViewHolder holder, int adapterPosition) {
        if (holder instanceof RideAdapter.RideMatchBaseAdapter.ViewHolder) {
            // The merged adapter maps the global position to the inner adapter and its local
            // position; only rows of the match converter open a match, other rows go to the
            // superclass.
            MergeRecyclerAdapter.LocalAdapter adapter = mMergeAdapter.getAdapterForPosition(adapterPosition);

            if (adapter.getAdapter() instanceof RideAdapter.RecyclerViewMatchAdapterConverter) {
                // State is stored before leaving for the match screen.
                storeInstanceState();

                Suggestion suggestion = mMatchAdapter.get(adapter.getLocalPosition());

                mRequestNextListener.gotoMatch(suggestion.idSuggestion, suggestion.date);
            }
            else {
                super.onClick(view, holder, adapterPosition);
            }
        }
        else {
            super.onClick(view, holder, adapterPosition);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            // Items are shown only once the ride is loaded: route details always, trip pricing
            // unless the user has the NON_PROFIT feature, and delete only while the route is
            // active.
            if (mRide != null) {
                MenuItem item = menu.findItem(R.id.action_route_details);
                item.setVisible(true);

                if (!mMe.hasFeature(AuthLogin.Feature.NON_PROFIT)) {
                    item = menu.findItem(R.id.action_trip_pricing);
                    item.setVisible(true);
                }

                if (mRide.isRouteActive(false)) {
                    item = menu.findItem(R.id.action_route_delete);
                    item.setVisible(true);
                }
            }
        }
        catch (NullPointerException ex) { }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_trip_pricing: {
                Intent intent = new Intent(getContext(), ReimbursementActivity.class);
                // mRide is not null here because this item is made visible only when the ride is
                // loaded.
                intent.putExtra(Base.KEY_ROUTE_ID, mRide.getId());

                Base.startActivityIfLogged(getContext(), intent);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    void removeRide() {
        // Needs a loaded ride and an attached fragment, since the message is built from the ride's
        // addresses and string resources.
        if (mRide == null || !isAdded()) {
            return;
        }

        SpannableStringBuilder message = new SpannableStringBuilder();
        message.append(getString(R.string.ride_remove_confirm_message));
        // Bold spans are set on the [from] and [to] placeholders, and the placeholders are then
        // replaced by the decorated start and end addresses.
        message.setSpan("[from]", new StyleSpan(Typeface.BOLD));
        message.setSpan("[to]", new StyleSpan(Typeface.BOLD));
        message.replaceEach(
                new CharSequence[]{"[from]", "[to]"},
                new CharSequence[]{
                        Address.getDecoratedLocation(mRide.getAddressFrom().full),
                        Address.getDecoratedLocation(mRide.getAddressTo().full),
                });

        // An extra warning line is appended when the ride has commuters.
        if (mRide.hasCommuters(true)) {
            message.append("\n");
            message.append(getString(R.string.ride_remove_confirm_message_addon));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setTitle(R.string.ride_remove_confirm_title).
                setPositiveButton(R.string._delete, (dialog, id) -> {
                    setProgressBarVisibility(View.VISIBLE);
                    mLoader.setVisibility(View.VISIBLE);

                    // The progress bar and loader stay visible until the request ends; they are
                    // hidden in both callbacks.
                    RouteApi.removeRoute(mRide.idRoute, new RestCallback<EmptyResponse>() {
                                @Override
                                public void failure(RestError error, RetrofitError originalError) {
                                    setProgressBarVisibility(View.GONE);
                                    mLoader.setVisibility(View.GONE);
                                    error.show();
                                }

                                @Override
                                public void success(EmptyResponse response, Response ret) {
                                    setProgressBarVisibility(View.GONE);
                                    mLoader.setVisibility(View.GONE);

                                    // The home screen is opened only if the fragment is still
                                    // attached when the removal succeeds.
                                    if (isAdded()) {
                                        Toast.makeText(getActivity(), "Przejazd usunięty", Toast.LENGTH_SHORT).show();
                                        Base.startActivityIfLogged(getActivity(), HomeActivity.class);
                                    }
                                }
                            }
                    );
                }).
                setNegativeButton(R.string._cancel, (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    @Override
    void showRideDetails() {
        if (mRide != null) {
            Intent intent = new Intent(getActivity(), RouteDetailsActivity.class);
            // Details are opened for this route and this ride's date.
            intent.putExtra(RouteDetailsFragment.KEY_ROUTE_ID, mRide.idRoute);
            intent.putExtra(RouteDetailsFragment.KEY_ROUTE_DATE, mRide.date);
            Base.startActivityIfLogged(getActivity(), intent);
        }
    }

    Runnable mShowcase = new Runnable() {
        @Override
        public void run() {
            if (!RideDayRouteFragment.this.isAdded()) {
                return;
            }

            Rect rectMatches;
            Rect rectCommuters;

            // Each highlight targets the first item of its section, or the section header when
            // there is no first item, for example when the list is empty.
            rectMatches = getAdapterItemBounds(mMatchAdapterConverter, 0);

            if (rectMatches == null) {
                rectMatches = new ViewTarget(mMatchHeader).getBounds();
            }

            rectCommuters = getAdapterItemBounds(mCommuterAdapterConverter, 0);

            if (rectCommuters == null)
                rectCommuters = new ViewTarget(mCommuterHeader).getBounds();

            Rect rectDrag = new ViewTarget(mDragViewHandle).getBounds();
            // A negative inset grows the rectangle: a handle 40 px high gets -40 / 4 = -10, so 10
            // px are added above and below, making it 60 px high.
            rectDrag.inset(0, -rectDrag.height() / 4);

            // The showcase runs only when both rectangles exist and the floating action menu is
            // not hidden.
            if (rectMatches != null && rectCommuters != null && !mFabMenu.isMenuHidden())
                Showcase.rideFirstEnter(getActivity(), rectMatches, rectCommuters, mFabMenu, rectDrag, 0);
        }
    };
}
