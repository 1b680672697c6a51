/*
 * Shows a route search screen: a map with a start pin A and an end pin B, two place fields for
 * them, and a paged list of matching routes. Pins are set from the GPS buttons, from
 * ChooseLocationActivity results, or from the fragment arguments once the map is ready. The clear
 * buttons remove pins. Whenever the map reports a loaded polyline or a pin is cleared, updateGui
 * empties the list. If a polyline exists, it also restarts paging, and the endless adapter then
 * calls cacheInBackground to fetch routes for the map's route page by page. Tapping a row opens
 * RouteDetailsActivity with that result's route context. onCreateView must bind the views before
 * onViewCreated and onActivityCreated use them.
 */
package eu.quatavan.model.route;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.RecyclerViewAdapterConverter;
import com.raizlabs.universaladapter.converter.UniversalAdapter;

import eu.quatavan.ChooseLocationActivity;
import eu.quatavan.R;
import eu.quatavan.RouteAddActivity;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.recycler.endless.BaseRecyclerEndlessAdapter;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.maps.view.OtoLocationView;
import eu.quatavan.model.ChooseLocationFragment;
import eu.quatavan.model.carnet.CarnetUpcomingTripsFragment;
import eu.quatavan.model.routeadd.RouteAddBaseFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.RouteSearch;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.route.Visibility;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.UrlImageView;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the single click listener for both place fields, both GPS buttons and both clear
 * buttons. It is also the map-initialized listener of its child GoogleMapFragment.
 */
public class SearchListFragment extends BaseToolbarFragment implements View.OnClickListener, GoogleMapFragment.OnMapInitializedListener {

    @BindView(R.id.recycler_view)
    RecyclerView mRecycler;

    @BindView(R.id.search_list_place_a_text)
    TextView mEditFrom;

    @BindView(R.id.search_list_place_b_text)
    TextView mEditTo;

    @BindView(R.id.search_list_place_a_btn_gps)
    Button mGpsFrom;

    @BindView(R.id.search_list_place_b_btn_gps)
    Button mGpsTo;

    @BindView(R.id.search_list_place_a_btn_clear)
    Button mClearFrom;

    @BindView(R.id.search_list_place_b_btn_clear)
    Button mClearTo;

    /**
     * Each wraps one place field with its clear and GPS buttons and is handed to a newly created
     * map fragment as location view A or B.
     */
    OtoLocationView mLocationFrom, mLocationTo;

    /**
     * Child fragment in search_list_map_container that holds the pins, route and polyline that
     * updateGui and the search read.
     */
    GoogleMapFragment mMapFragment;

    SearchListAdapter mAdapter;

    SearchListRecyclerConverter mAdapterConverter;

    /**
     * The adapter actually set on the RecyclerView; it wraps the converter and asks
     * cacheInBackground for further pages.
     */
    SearchListRecyclerEndlessAdapter mEndlessAdapter;

    /* -------------------------------------------------------------------------------------------
     * fragment stuff */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_list__fragment, container, false);
        // Fills the @BindView fields now; onViewCreated and onActivityCreated dereference them.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built here so they exist when onActivityCreated passes them to a new map fragment.
        mLocationFrom = new OtoLocationView(mEditFrom, mClearFrom, mGpsFrom);
        mLocationTo = new OtoLocationView(mEditTo, mClearTo, mGpsTo);

        // from
        mEditFrom.setOnClickListener(this);
        // The 'my location' label is set before the watcher is attached, so no watcher runs for
        // it; the pin A GPS callback removes this label again when no fix arrives.
        mEditFrom.setText(getString(R.string.route_my_location));
        mEditFrom.addTextChangedListener(new RouteAddBaseFragment.TextWatcherHelper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged: mEditFrom=" + s);
                // A non-empty field gets no background; an empty one falls back to the holo edit
                // drawable, which is loaded at the end of this method.
                ViewHelper.setBackground(mEditFrom, s != null && s.length() > 0 ? null : mEditHoloDrawable);
            }
        });

        // to
        mEditTo.setOnClickListener(this);
        mEditTo.addTextChangedListener(new RouteAddBaseFragment.TextWatcherHelper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged: mEditTo=" + s);
                ViewHelper.setBackground(mEditTo, s != null && s.length() > 0 ? null : mEditHoloDrawable);
            }
        });

        mClearFrom.setOnClickListener(this);
        mClearTo.setOnClickListener(this);

        mGpsFrom.setOnClickListener(this);
        mGpsTo.setOnClickListener(this);

        // Loaded once and shared by both text watchers for empty fields.
        mEditHoloDrawable = getActivity().getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adapter chain: SearchListAdapter holds the RouteSearch list, and the converter exposes
        // it to RecyclerView and reports item clicks. The endless adapter wraps the converter and
        // loads more pages.
        mAdapter = new SearchListAdapter();
        mAdapterConverter = new SearchListRecyclerConverter(mAdapter);
        mAdapterConverter.bindToRecyclerView(mRecycler);
        mAdapterConverter.setItemClickedListener((adapter, data, holder, position) -> {
            Log.d(TAG, "onItemClick: position=" + position);
            Intent intent = new Intent(getActivity(), RouteDetailsActivity.class);
            // Only the tapped result's route context is passed on to the details screen.
            intent.putExtra(RouteDetailsFragment.KEY_ROUTE_CONTEXT, data.getRouteContext());
            Base.startActivity(getActivity(), intent);
        });
        mEndlessAdapter = new SearchListRecyclerEndlessAdapter(mAdapterConverter, false);

        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mEndlessAdapter);


        // A map fragment already held by the child fragment manager is reused as is, without new
        // listeners or location views. onMapInitialized is then called on it directly instead of
        // waiting for the map's callback.
        mMapFragment = (GoogleMapFragment) getChildFragmentManager().findFragmentById(R.id.search_list_map_container);
        if (mMapFragment == null) {

            mMapFragment = new GoogleMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.search_list_map_container, mMapFragment).commit();

            mMapFragment.setLocationViewA(mLocationFrom);
            mMapFragment.setLocationViewB(mLocationTo);

            // Each polyline the map loads refreshes the result list through updateGui.
            mMapFragment.setOnPolylineLoaded(this::updateGui);
            mMapFragment.setOnInitializedListener(this);
            mMapFragment.setPlaceListenerA(mOnPlaceSetA);
            mMapFragment.setPlaceListenerB(mOnPlaceSetB);
            mMapFragment.setShowProgressDialog(false);
        } else {
            onMapInitialized(mMapFragment);
        }
    }

    @Override
    public void onMapInitialized(GoogleMapFragment instance) {
        // Addresses in the arguments under RouteAddActivity's keys preset the pins; a missing or
        // empty string leaves that pin untouched.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String formattedAddressFrom = bundle.getString(RouteAddActivity.KEY_LOCATION_FROM);
            if (!TextUtils.isEmpty(formattedAddressFrom)) {
                mMapFragment.setPinA(formattedAddressFrom);
            }
            String formattedAddressTo = bundle.getString(RouteAddActivity.KEY_LOCATION_TO);
            if (!TextUtils.isEmpty(formattedAddressTo)) {
                mMapFragment.setPinB(formattedAddressTo);
            }
        }
        mMapFragment.getMap().getUiSettings().setZoomControlsEnabled(false);
        updateGui();

        // Then requests the current location for pin A exactly as a tap on its GPS button would.
        onClick(mGpsFrom);
    }

    /**
     * Returns the logged-in user's office within LOCATION_TIGHTENING_MAX_DISTANCE of latLng. It
     * returns null when latLng is null, nobody is logged in, or no office is that close. The GPS
     * callbacks use it to snap a pin onto an office address.
     */
    private Carnet.Office getOfficeNearLocation(LatLng latLng) {
        Carnet.Office office = null;
        if (latLng != null && OtoSession.getInstance().isLogged()) {
            office = OtoSession.getInstance().getUser().getOfficeWithinDistance(latLng, LOCATION_TIGHTENING_MAX_DISTANCE);
        }
        return office;
    }

    /* -------------------------------------------------------------------------------------------
     * actions */

    @Override
    public void onClick(View v) {
        // Dispatches on view id, so one listener serves all six views registered in onViewCreated;
        // any other id does nothing.
        switch (v.getId()) {
            case R.id.search_list_place_a_btn_clear:
                mMapFragment.removePinA();
                updateGui();
                break;

            case R.id.search_list_place_b_btn_clear:
                mMapFragment.removePinB();
                updateGui();
                break;

            case R.id.search_list_place_a_btn_gps:
                // A cached last location sets pin A at once. Only without one is a tracker
                // started, and a tracker still waiting is reused instead of creating a second.
                LatLng from = GPSTracker.getLastLocation();
                if (from == null) {
                    if (mTracerA == null) {
                        mTracerA = new GPSTracker(getActivity()) {
                            @Override
                            public void onLocationChanged(LatLng latLng) {
                                // The tracker stops after its first result. If the fragment was
                                // detached meanwhile, the result is dropped.
                                stopService();
                                if (!isAdded())
                                    return;
                                mTracerA = null; // or it won't start again
                                if (latLng != null) {
                                    Carnet.Office office;
                                    // A fix near one of the user's offices places pin A on that
                                    // office's point and address instead of the raw coordinates.
                                    if ((office = getOfficeNearLocation(latLng)) != null) {
                                        mMapFragment.setPinA(office.address.point, office.address.getAddress());
                                    } else {
                                        mMapFragment.setPinA(latLng);
                                    }
                                } else {
                                    // With no fix, the field is emptied only if it still shows the
                                    // 'my location' label, so a place the user picked stays.
                                    if (mEditFrom.getText().toString().equals(getString(R.string.route_my_location)))
                                        mEditFrom.setText(null);
                                }
                            }
                        };
                    }
                    // Shows progress on the tapped GPS button while the tracker waits for a fix.
                    mTracerA.showProgressBarFor(v).startService();
                } else {
                    mMapFragment.setPinA(from);
                }
                break;

            case R.id.search_list_place_b_btn_gps:
                LatLng to = GPSTracker.getLastLocation();
                if (to == null) {
                    if (mTracerB == null) {
                        mTracerB = new GPSTracker(getActivity()) {
                            @Override
                            public void onLocationChanged(LatLng latLng) {
                                stopService();
                                if (!isAdded())
                                    return;
                                mTracerB = null; // or it won't start again
                                // Unlike pin A, a null fix leaves field B as it is.
                                if (latLng != null) {
                                    Carnet.Office office;
                                    if ((office = getOfficeNearLocation(latLng)) != null) {
                                        mMapFragment.setPinB(office.address.point, office.address.getAddress());
                                    } else {
                                        mMapFragment.setPinB(latLng);
                                    }
                                }
                            }
                        };
                    }
                    mTracerB.showProgressBarFor(v).startService();
                } else {
                    mMapFragment.setPinB(to);
                }
                break;

            case R.id.search_list_place_a_text:
                // Stops and drops any pending GPS lookup for pin A before the place picker opens.
                if (mTracerA != null) {
                    mTracerA.stopService();
                    mTracerA = null;
                }
                // Fragment request codes may use only the lower 16 bits, so the view's id is
                // folded to 16 bits. onActivityResult recomputes the code from the same id.
                startActivityForResult(new Intent(getActivity(), ChooseLocationActivity.class), Base.get16BitHashCode(mEditFrom.getId()));
                break;

            case R.id.search_list_place_b_text:
                // Same as for pin A: a pending GPS lookup for pin B is stopped before picking by
                // hand.
                if (mTracerB != null) {
                    mTracerB.stopService();
                    mTracerB = null;
                }
                startActivityForResult(new Intent(getActivity(), ChooseLocationActivity.class), Base.get16BitHashCode(mEditTo.getId()));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each check rebuilds the request code from the same field id that onClick used. Only the
        // matching pin is set, and only on RESULT_OK; a cancelled pick leaves the pin unchanged.
        if (requestCode == Base.get16BitHashCode(mEditFrom.getId()) && resultCode == Activity.RESULT_OK) {
            String sourceFormatted = data.getStringExtra(ChooseLocationFragment.KEY_LOCATION);
            mMapFragment.setPinA(sourceFormatted);
        }
        if (requestCode == Base.get16BitHashCode(mEditTo.getId()) && resultCode == Activity.RESULT_OK) {
            String sourceFormatted = data.getStringExtra(ChooseLocationFragment.KEY_LOCATION);
            mMapFragment.setPinB(sourceFormatted);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateGui() {
        // Without a polyline the list is just emptied and no page is requested. With one, the
        // endless adapter is reset and told to append again, so pages are fetched anew for the
        // current route.
        boolean searchEnabled = mMapFragment.getPolyline() != null;
        mAdapter.clear();
        if (searchEnabled) {
            mEndlessAdapter.reset();
            mEndlessAdapter.restartAppending();
        }
    }

    /**
     * Loads one page of search results for the map's current route each time the endless adapter
     * asks for more.
     */
    private class SearchListRecyclerEndlessAdapter extends BaseRecyclerEndlessAdapter {

        public SearchListRecyclerEndlessAdapter(RecyclerView.Adapter wrapped, boolean keepOnAppending) {
            super(wrapped, keepOnAppending);
        }

        @Override
        protected void cacheInBackground(BaseRecyclerEndlessAdapter adapter, final int offset, int pageSize) throws Exception {
            RouteApi.Builder.Search builder = RouteApi.Builder.Search
                    .route(mMapFragment.getRoute())
                    .setLimit(offset, pageSize);

            // Expects a user object to exist. A user logged into a carnet adds that carnet's id
            // with Visibility.ALL to the query.
            OtoPreferences.User user = OtoSession.getInstance().getUser();

            if (user.isLoggedInCarnet())
                builder.setCarnet(user.getCarnet().idCarnet, Visibility.ALL);

            builder.execute(new RestCallback<RouteApi.RouteSearchResponse>() {
                @Override
                public void failure(RestError error, RetrofitError rawError) {
                    // On failure the error is only shown; onDataReady is not called for this page.
                    error.show();
                }

                @Override
                public void success(RouteApi.RouteSearchResponse response, Response raw) {
                    // A page at offset 0 replaces what the list still holds, so rows from an older
                    // search do not stay; later pages append. response.foundRows goes to the
                    // endless adapter along with the page.
                    if (offset == 0) mAdapter.clear();
                    mAdapter.addAll(response.routes);
                    mAdapter.notifyDataSetChanged();
                    adapter.onDataReady(response.foundRows);
                }
            });
        }

    }

    /**
     * Exposes SearchListAdapter to RecyclerView; the second constructor argument is null, and the
     * click listener is set later in onActivityCreated.
     */
    static class SearchListRecyclerConverter extends RecyclerViewAdapterConverter<RouteSearch, SearchListAdapter.ViewHolder> {
        public SearchListRecyclerConverter(UniversalAdapter<RouteSearch, SearchListAdapter.ViewHolder> universalAdapter) {
            super(universalAdapter, null);
        }
    }

    /* -------------------------------------------------------------------------------------------------------------
     * adapter and view holder */

    class SearchListAdapter extends ListBasedAdapter<RouteSearch, SearchListAdapter.ViewHolder> {

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates search_list__item; the ViewHolder constructor binds its views.
            return new ViewHolder(inflateView(parent, R.layout.search_list__item));
        }

        @Override
        protected void onBindViewHolder(ViewHolder holder, RouteSearch data, int position) {
            // Expects driver, type, spots and each spot's address and time to be present in every
            // result; only days and price are checked for null.
            holder.userPhoto.load(data.driver.pictureUrl);

            // Driver offers get a 25 dp white car icon on the vehicle background; every other type
            // gets a person icon on the person background.
            OtoIcons icon = data.type.isDriver() ? OtoIcons.oto_car : OtoIcons.oto_person;
            Drawable iconDrawable = new IconDrawable(getContext(), icon)
                    .sizeDp(25)
                    .colorRes(R.color.white);
            ViewHelper.setBackground(holder.routeType, iconDrawable);
            Drawable rectangleDrawable = data.type.isDriver()
                    ? getContext().getResources().getDrawable(R.drawable.route_details_type_vehicle_bckgnd)
                    : getContext().getResources().getDrawable(R.drawable.route_details_type_person_bckgnd);
            ViewHelper.setBackground(holder.routeTypeBckgnd, rectangleDrawable);
            holder.username.setText(data.driver.display);

            Spots.Spot from = data.spots.getSpot(Spots.Spot.SpotType.FROM);
            Spots.Spot to = data.spots.getSpot(Spots.Spot.SpotType.TO);
            // Both ends get a 20 dp map marker, green for FROM and red for TO, with 5 dp padding
            // before the decorated address.
            Drawable drawableFrom = new IconDrawable(getContext(), OtoIcons.oto_map_marker).colorRes(R.color.text_green).sizeDp(20);
            holder.relationFrom.setCompoundDrawablesWithIntrinsicBounds(drawableFrom, null, null, null);
            holder.relationFrom.setCompoundDrawablePadding(DisplayHelper.dip(5));
            holder.relationFrom.setText(Address.getDecoratedLocation(from.address.getAddress()));
            Drawable drawableTo = new IconDrawable(getContext(), OtoIcons.oto_map_marker).colorRes(R.color.text_red).sizeDp(20);
            holder.relationTo.setCompoundDrawablesWithIntrinsicBounds(drawableTo, null, null, null);
            holder.relationTo.setCompoundDrawablePadding(DisplayHelper.dip(5));
            holder.relationTo.setText(Address.getDecoratedLocation(to.address.getAddress()));
            holder.relation.setText(data.spots.getDecoratedCitiesRelation());

            SpannableStringBuilder sb = new SpannableStringBuilder();
            // IconTextView renders the {oto-calendar} token as an icon. The text reads: icon, then
            // the repeat days if set, else a relative date of the FROM time, then a comma and the
            // FROM time in OTO_TIME format.
            sb.append("{oto-calendar}");
            sb.append(' ');
            sb.append(data.days != null ? DateUtils.daysToString(data.days) : DateUtils.getRelativeDateString(from.time.getTime(), true));
            sb.append(", ");
            sb.append(DateUtils.format(DateUtils.Format.OTO_TIME, from.time));
            holder.term.setText(sb);

            // Price shows only for driver offers; other types use GONE so the view takes no space.
            if (data.type.isDriver()) {
                holder.price.setVisibility(View.VISIBLE);
                // The price stays visible even when price is null. Its text is then cleared.
                if (data.price != null) {
                    holder.price.setText(data.price.getDecorated(false, true));
                } else {
                    holder.price.setText(null);
                }
            } else {
                holder.price.setVisibility(View.GONE);
            }

        }

        /**
         * Holds one row's views; ButterKnife.bind fills these fields by id when the holder is
         * created.
         */
        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {
            @BindView(R.id.route_user_photo)
            UrlImageView userPhoto;
            @BindView(R.id.route_type)
            View routeType;
            @BindView(R.id.route_type_bckgnd)
            View routeTypeBckgnd;
            @BindView(R.id.route_user_name)
            TextView username;
            @BindView(R.id.route_relation_from)
            IconTextView relationFrom;
            @BindView(R.id.route_relation_to)
            IconTextView relationTo;
            @BindView(R.id.route_relation)
            IconTextView relation;
            @BindView(R.id.route_term)
            IconTextView term;
            @BindView(R.id.route_price)
            IconTextView price;

            public ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }
        }
    }

    /* -------------------------------------------------------------------------------------------
     * location */

    Drawable mEditHoloDrawable;

    /**
     * When the map sets pin A, the point is stored on field A under tag_edit_point and the field's
     * background becomes transparent.
     */
    GoogleMapFragment.OnPlaceSetListener mOnPlaceSetA = new GoogleMapFragment.OnPlaceSetListener() {
        @Override
        public void onPlaceSet(LatLng point, String address) {
            mEditFrom.setTag(R.id.tag_edit_point, point);
            mEditFrom.setBackgroundColor(Color.TRANSPARENT);
        }
    };

    /**
     * Same for pin B: the point is stored on field B under tag_edit_point and its background
     * becomes transparent.
     */
    GoogleMapFragment.OnPlaceSetListener mOnPlaceSetB = new GoogleMapFragment.OnPlaceSetListener() {
        @Override
        public void onPlaceSet(LatLng point, String address) {
            mEditTo.setTag(R.id.tag_edit_point, point);
            mEditTo.setBackgroundColor(Color.TRANSPARENT);
        }
    };

    /**
     * Pending GPS lookups, one per pin. Each is null when none is running, so the next GPS tap
     * creates a fresh tracker.
     */
    GPSTracker mTracerA, mTracerB;

    private static final String TAG = CarnetUpcomingTripsFragment.class.getCanonicalName();


    /**
     * Greatest distance at which a GPS fix is snapped onto one of the user's offices, passed to
     * getOfficeWithinDistance.
     */
    private static final int LOCATION_TIGHTENING_MAX_DISTANCE = 300;

}
