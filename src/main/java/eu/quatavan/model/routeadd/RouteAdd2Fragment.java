/*
 * Drives the screen for publishing a route: the user sets points A and B on a child map fragment
 * (typed in another activity or taken from GPS), picks a departure term from a list of fixed
 * offsets plus a custom entry, chooses driver or passenger, and for drivers sets seats and price
 * in a dialog. Each picker reports back through onActivityResult under a 16-bit hash of a view id
 * or class, and each branch there updates the shared fields mRooms, mPrice, mNegotiable,
 * mCompanyCar or the adapter's selection and then calls updateGui. updateGui redraws the seats and
 * price label and enables publishing only when the map has a route polyline and a term is
 * selected. publish first sends the user to login or phone verification, whose success re-enters
 * publish, then posts the request. A confirm dialog then broadcasts the added routes, sets up the
 * return trip by reversing the route, or finishes the activity.
 */
package eu.quatavan.model.routeadd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import com.joanzapata.iconify.widget.IconButton;
import android.widget.IconRadioButton;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.ChooseLocationActivity;
import eu.quatavan.FillPhoneActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.RouteAddActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.base.BasePreferences;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.recycler.DividerItemDecoration;
import eu.quatavan.lib.recycler.TimeBaseRecyclerAdapter;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.maps.view.OtoLocationView;
import eu.quatavan.model.ChooseLocationFragment;
import eu.quatavan.model.ride.RideAdapter;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.Visibility;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.OtoLocale;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as click listener for its own buttons and for time-list rows, as check listener for the
 * driver/passenger group, as map-initialized callback, as back-press handler for its child back
 * stack, and as the snackbar parent provider.
 */
public class RouteAdd2Fragment extends BaseToolbarFragment
        implements
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        GoogleMapFragment.OnMapInitializedListener,
        RadioGroup.OnCheckedChangeListener,
        BaseFragment.OnBackPressedFragment,
        SnackbarFactory.ParentProvider,
        RideAdapter.OnClickListener {
    private final static String TAG = RouteAdd2Fragment.class.getName();
    /**
     * Preference key for the user's last seat count; read in onMapInitialized when no seat count
     * is loaded yet.
     */
    private static final String KEY_ROOMS = RouteAdd2Fragment.class.getCanonicalName() + ".KEY_ROOMS";
    /**
     * Distance limit for replacing a location with a nearby office address; it is passed to
     * getOfficeWithinDistance and compared with the first value returned by getNearestOffice.
     */
    private final static int LOCATION_TIGHTENING_MAX_DISTANCE = 300;
    // order these values increasingly
    private static final Long[] options = new Long[]{
            0L,
            TimeUnit.MINUTES.toMillis(5L),
            TimeUnit.MINUTES.toMillis(10L),
            TimeUnit.MINUTES.toMillis(15L),
            TimeUnit.MINUTES.toMillis(30L),
            TimeUnit.HOURS.toMillis(1L),
            TimeUnit.HOURS.toMillis(2L),
            TimeUnit.HOURS.toMillis(3L),
    };
    /**
     * Seat count used when the user's preferences hold none under KEY_ROOMS.
     */
    private static final int DEFAULT_ROOMS = 3;
    @BindView(R.id.route_add_btn_more)
    IconButton mBtnMore;
    @BindView(R.id.route_add_place_a_text)
    TextView mEditFrom;
    @BindView(R.id.route_add_place_b_text)
    TextView mEditTo;
    @BindView(R.id.route_add_place_a_btn_clear)
    Button mClearFrom;
    @BindView(R.id.route_add_place_b_btn_clear)
    Button mClearTo;
    @BindView(R.id.route_add_place_a_btn_gps)
    Button mGpsFrom;
    @BindView(R.id.route_add_layout_rooms_price)
    LinearLayout mRoomsPriceContainer;
    @BindView(R.id.route_add_separator_rooms_price)
    View mRoomsPriceSeparator;
    @BindView(R.id.route_add_text_rooms_price)
    IconTextView mRoomsPrice;
    @BindView(R.id.route_add_list_term)
    RecyclerView mTimeListView;
    @BindView(R.id.route_add_btn_publish)
    IconButton mBtnPublish;
    // Type radio group and buttons
    @BindView(R.id.route_add_type_group)
    RadioGroup mTypeGroup;
    @BindView(R.id.route_add_btn_type_driver)
    IconRadioButton mTypeDriver;
    @BindView(R.id.route_add_btn_type_passenger)
    IconRadioButton mTypePassenger;
    /**
     * Edit-style background shown on an address text view only while its text is empty; loaded in
     * onCreateView.
     */
    Drawable mEditHoloDrawable;
    private GoogleMapFragment mMapFragment;
    /**
     * Null until updateGui derives an average price from the route; after the price dialog
     * returns, it holds the chosen whole number as a float.
     */
    private Float mPrice = null;
    private boolean mNegotiable = false;
    private boolean mCompanyCar = false;
    /**
     * -1 means not loaded yet: onMapInitialized reads preferences only in that case, so a value
     * chosen in the dialog survives a later map initialization.
     */
    private int mRooms = -1;
    private RouteAddTimeAdapter mListAdapter;
    @BindView(R.id.loader)
    FrameLayout mLoader;
    @BindView(R.id.coordinator)
    CoordinatorLayout mCoordinator;
    private Route.Type mType;
    /**
     * Created lazily on the first GPS click that finds no cached location, then reused; it is
     * stopped on destroy and before the location picker opens.
     */
    private GPSTracker mTracerA;
    /**
     * Kept once created so its description, carnet and visibility survive being popped off the
     * back stack; publish reads those fields directly.
     */
    private RouteAdd2MoreFragment mMoreFragment;
    /**
     * True until the user accepts a return trip once; the confirm dialog is then created with
     * false.
     */
    private boolean mShowReturnTripAddPrompt = true;
    /**
     * Routes added by the last publish, keyed by the ids that get broadcast; null before any
     * publish and again after the return trip is prepared.
     */
    private Map<Integer, String> mAdded;

    // gui
    private OtoLocationView mLocationFrom;
    /**
     * The map calls this when pin A gets a place; the LatLng is stored as a tag on mEditFrom,
     * which the seats and price click later checks for, and the background is cleared.
     */
    GoogleMapFragment.OnPlaceSetListener mOnPlaceSetA = new GoogleMapFragment.OnPlaceSetListener() {
        @Override
        public void onPlaceSet(LatLng latLng, String address) {
            mEditFrom.setTag(R.id.tag_edit_point, latLng);
            mEditFrom.setBackgroundColor(Color.TRANSPARENT);
        }
    };
    private OtoLocationView mLocationTo;
    /**
     * Same as the A listener but for pin B, tagging mEditTo.
     */
    GoogleMapFragment.OnPlaceSetListener mOnPlaceSetB = new GoogleMapFragment.OnPlaceSetListener() {
        @Override
        public void onPlaceSet(LatLng latLng, String address) {
            mEditTo.setTag(R.id.tag_edit_point, latLng);
            mEditTo.setBackgroundColor(Color.TRANSPARENT);
        }
    };

    /**
     * Empty public constructor, which the framework uses when it re-creates the fragment.
     */
    public RouteAdd2Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.route_add_2__fragment, container, false);
        // Binding must happen before any @BindView field is used, including in onViewCreated.
        ButterKnife.bind(this, rootView);

        mEditHoloDrawable = rootView.getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment receives row clicks through RideAdapter.OnClickListener; frequent updates
        // are enabled because the rows show clock times derived from the current time, which
        // onTimerTick refreshes.
        mListAdapter = new RouteAddTimeAdapter(this, options);
        mListAdapter.setFrequentUpdateEnabled(true);

        mTimeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mTimeListView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.route_add_recycler_divider)));
        mTimeListView.setAdapter(mListAdapter);

        // Each location view groups a text, a clear button and an optional GPS button; B has no
        // GPS button, so null is passed.
        mLocationFrom = new OtoLocationView(
                mEditFrom,
                mClearFrom,
                mGpsFrom);
        mLocationTo = new OtoLocationView(
                mEditTo,
                mClearTo,
                null);

        // restore the edit background when the text is cleared
        mEditFrom.setOnClickListener(this);
        mEditFrom.addTextChangedListener(new TextWatcherHelper() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Log.d(TAG, "onTextChanged: mEditFrom=" + charSequence);
                // Non-empty text drops the background entirely (null), so the edit-style underline
                // appears only while no address is shown.
                ViewHelper.setBackground(mEditFrom, null != charSequence && charSequence.length() > 0 ? null : mEditHoloDrawable);
            }
        });

        mEditTo.setOnClickListener(this);
        // restore the edit background when the text is cleared
        mEditTo.addTextChangedListener(new TextWatcherHelper() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                Log.d(TAG, "onTextChanged: mEditTo=" + charSequence);
                ViewHelper.setBackground(mEditTo, null != charSequence && charSequence.length() > 0 ? null : mEditHoloDrawable);
            }
        });

        mClearFrom.setOnClickListener(this);
        mClearTo.setOnClickListener(this);
        mGpsFrom.setOnClickListener(this);

        mRoomsPrice.setOnClickListener(this);

        mBtnMore.setOnClickListener(this);
        mBtnPublish.setOnClickListener(this);

        // The listener is registered before check, so the check fires onCheckedChanged, which sets
        // mType to VEHICLE and shows the rooms and price row; publish switches on mType.
        mTypeGroup.setOnCheckedChangeListener(this);
        mTypeGroup.check(R.id.route_add_btn_type_driver);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The braced token is the icon glyph, scaled to 1.4 times the label text, followed by
        // three spaces before the label.
        sb.append("{oto-car}", new RelativeSizeSpan(1.4f));
        sb.append("   ");
        sb.append(getString(R.string.route_add_i_am_driver));
        mTypeDriver.setText(sb);

        sb = new SpannableStringBuilder();
        sb.append("{oto-person}", new RelativeSizeSpan(1.4f));
        sb.append("   ");
        sb.append(getString(R.string.route_add_i_am_passenger));
        mTypePassenger.setText(sb);

        // On screens 800 high or less, the map container is given the smaller value 80 through
        // setViewDimensions, with the null argument left unset.
        if (DisplayHelper.getScreenDimensions().y <= 800)
            ViewHelper.setViewDimensions(view.findViewById(R.id.route_add_map_container), null, 80, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After a restore, the child fragment manager already holds the map under the container
        // id; otherwise a new one is added.
        mMapFragment = (GoogleMapFragment) getChildFragmentManager().findFragmentById(R.id.route_add_map_container);
        if (mMapFragment == null) {
            // createMap registers this fragment as the init listener, so onMapInitialized runs
            // later; the restored branch calls it directly instead.
            createMap();
        } else {
            // a restored map keeps none of the listeners set on a new one
            setMapListeners();
            onMapInitialized(mMapFragment);
        }

        // Keeps the more button's label in step with the child back stack: the back label while
        // the more fragment is shown, the normal label otherwise.
        getChildFragmentManager().addOnBackStackChangedListener(() -> mBtnMore.setText(
                getChildFragmentManager().getBackStackEntryCount() > 0
                        ? R.string.route_add_btn_more_options_back
                        : R.string.route_add_btn_more_options));
    }

    @Override
    public void onDestroy() {
        // Stops location updates so the tracker's callback does not keep running after the
        // fragment is gone.
        if (mTracerA != null) {
            mTracerA.stopService();
        }
        super.onDestroy();
    }

    @Override
    public void onMapInitialized(GoogleMapFragment googleMapFragment) {
        // The activity's arguments may preset both pins as address strings; missing or empty
        // strings leave the pin unset.
        Bundle args = getArguments();
        if (null != args) {
            String a = args.getString(RouteAddActivity.KEY_LOCATION_FROM);
            if (!TextUtils.isEmpty(a))
                mMapFragment.setPinA(a);
            String b = args.getString(RouteAddActivity.KEY_LOCATION_TO);
            if (!TextUtils.isEmpty(b))
                mMapFragment.setPinB(b);
        }

        BasePreferences user = OtoPreferences.getInstance().getCurrentUserPreferences();
        if (mRooms == -1)
            mRooms = user.getInt(RouteAdd2Fragment.KEY_ROOMS, DEFAULT_ROOMS);

        mMapFragment.getMapAsync(googleMap -> googleMap.getUiSettings().setZoomControlsEnabled(false));

        // Draws the seats label before any route exists; zoom is false, so a price is computed
        // only if none is stored yet.
        updateGui(false);

        // Runs the GPS button path, placing pin A at the last known location or at the next fix
        // the tracker receives.
        onClick(mGpsFrom);
    }

    /**
     * The commit runs asynchronously, so the init listener and map listeners are set on the
     * instance directly and are in place before it initializes.
     */
    private void createMap() {
        mMapFragment = new GoogleMapFragment();
        getChildFragmentManager().beginTransaction()
                .add(R.id.route_add_map_container, mMapFragment)
                .commit();
        mMapFragment.setOnInitializedListener(this);
        setMapListeners();
    }

    /**
     * Pin A goes to the address of an office near the location, when there is one, else to the
     * location itself.
     */
    private void setPinANearOffice(LatLng location) {
        // getOfficeWithinDistance yields null when no office of the user lies within the limit; a
        // found office pins A at its address point together with its address text.
        Carnet.Office nearestOffice = OtoSession.getInstance().getUser()
                .getOfficeWithinDistance(location, LOCATION_TIGHTENING_MAX_DISTANCE);
        if (null != nearestOffice) {
            mMapFragment.setPinA(nearestOffice.address.point, nearestOffice.address.getAddress());
        } else {
            mMapFragment.setPinA(location);
        }
    }

    /**
     * Used for both new and restored maps; it connects the two location views and place listeners,
     * refreshes the label when a route line loads, and turns off the map's progress dialog.
     */
    private void setMapListeners() {
        mMapFragment.setLocationViewA(mLocationFrom);
        mMapFragment.setLocationViewB(mLocationTo);

        mMapFragment.setOnPolylineLoaded(new GoogleMapFragment.OnPolylineLoaded() {
            @Override
            public void onPolylineLoaded() {
                // zoom true forces the price to be recomputed from the newly loaded route, even
                // over a price picked in the dialog; for example a chosen 120 becomes
                // getAvgPrice(mRooms) for the new route.
                updateGui(true);
            }
        });

        mMapFragment.setPlaceListenerA(mOnPlaceSetA);
        mMapFragment.setPlaceListenerB(mOnPlaceSetB);

        mMapFragment.setShowProgressDialog(false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two buttons leave mType and the row visibility unchanged.
        switch (checkedId) {
            case R.id.route_add_btn_type_driver:
                mType = Route.Type.VEHICLE;
                mRoomsPriceContainer.setVisibility(View.VISIBLE);
                mRoomsPriceSeparator.setVisibility(View.VISIBLE);
                break;
            case R.id.route_add_btn_type_passenger:
                mType = Route.Type.PERSON;
                // Passengers send no seats or price in publish, so the row and its separator are
                // hidden.
                mRoomsPriceContainer.setVisibility(View.GONE);
                mRoomsPriceSeparator.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the clicked view's id; the GPS case is also reached directly from
        // onMapInitialized.
        switch (v.getId()) {
            case R.id.route_add_place_a_btn_clear:
                // After removing a pin, updateGui re-evaluates the publish button against the
                // remaining polyline.
                mMapFragment.removePinA();
                updateGui(false);
                break;
            case R.id.route_add_place_a_text:
                if (mTracerA != null) {
                    // Stops a pending GPS lookup so a late fix cannot overwrite pin A while the
                    // user picks an address.
                    mTracerA.stopService();
                }
                // The request code is a 16-bit hash of the text view's id, since fragment request
                // codes must fit in 16 bits; onActivityResult compares against the same
                // expression.
                startActivityForResult(new Intent(getActivity(), ChooseLocationActivity.class),
                        Base.get16BitHashCode(mEditFrom.getId()));
                break;
            case R.id.route_add_place_a_btn_gps:
                // A cached location is used at once; only without one is the one-shot tracker
                // started.
                LatLng loc = GPSTracker.getLastLocation();
                if (loc == null) { // no last point is present, wait for a new point
                    if (mTracerA == null) {
                        // The anonymous tracker is created once and reused by later clicks.
                        mTracerA = new GPSTracker(getActivity()) {
                            @Override
                            public void onLocationChanged(LatLng location) {
                                stopService(); // only the first point is needed

                                // A fix may arrive after the fragment is detached; in that case
                                // nothing touches the map.
                                if (!RouteAdd2Fragment.this.isAdded())
                                    return;

                                if (location != null) {
                                    setPinANearOffice(location);
                                }
                            }
                        };
                    }
                    mTracerA.showProgressBarFor(v).startService();
                } else { // the last location is known
                    setPinANearOffice(loc);
                }
                break;
            case R.id.route_add_place_b_btn_clear:
                mMapFragment.removePinB();
                updateGui(false);
                break;
            case R.id.route_add_place_b_text:
                startActivityForResult(new Intent(getActivity(), ChooseLocationActivity.class),
                        Base.get16BitHashCode(mEditTo.getId()));
                break;
            case R.id.route_add_text_rooms_price:
                // The dialog needs a route line and both points tagged by the place listeners;
                // otherwise an info snackbar explains what is missing.
                if (null != mMapFragment.getPolyline() && null != mEditFrom.getTag(R.id.tag_edit_point)
                        && null != mEditTo.getTag(R.id.tag_edit_point)) {
                    PriceRoomsDialogFragment price = new PriceRoomsDialogFragment();

                    OtoPreferences.User user = OtoPreferences.getInstance().getUser();

                    Bundle args = new Bundle();
                    args.putParcelable(PriceRoomsDialogFragment.KEY_OTOROUTE, mMapFragment.getRoute());
                    args.putInt(PriceRoomsDialogFragment.KEY_ROOMS, mRooms);
                    // The price is rounded up to a whole number, for example 12.3 becomes 13.
                    args.putInt(PriceRoomsDialogFragment.KEY_PRICE, (int) Math.ceil(mPrice));
                    args.putBoolean(PriceRoomsDialogFragment.KEY_NEGOTIABLE, mNegotiable);
                    args.putBoolean(PriceRoomsDialogFragment.KEY_COMPANY_CAR, mCompanyCar);
                    // The company car option is shown only to carnet users whose carnet is a
                    // company.
                    args.putBoolean(PriceRoomsDialogFragment.KEY_COMPANY_CAR_VISIBLE, user.isLoggedInCarnet() && user.getCarnet().isCompany());
                    price.setArguments(args);

                    // The target request code is the dialog class's 16-bit hash, which routes its
                    // result to the price branch of onActivityResult.
                    price.setTargetFragment(this, Base.getClass16BitHashCode(PriceRoomsDialogFragment.class));
                    price.show(getFragmentManager(), "rooms_and_price");
                } else {
                    getSnackbarFactory().makeInfo(R.string.route_add_popup_warning, 0).show();
                }
                break;
            case R.id.route_add_text_visibility:
                OtoPreferences.User user = OtoSession.getInstance().getUser();
                if (user.isLoggedInCarnet()) {
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    popup.getMenu().add(0, Visibility.ALL.id, 0, getString(R.string.route_add_visibility_public));
                    final Carnet.Details carnet = user.getCarnet();
                    // For example idCarnet 42 gives 420, so the carnet-only item id is 420 plus
                    // that visibility's id.
                    final int carnetId = carnet.idCarnet * 10; // carnetId + visibility = unique id
                    popup.getMenu().add(0, Visibility.CARNET_ONLY.id + carnetId, 0,
                            getString(R.string.route_add_visibility_carnet, carnet.name));
                    if (carnet.hasPartners()) {
                        popup.getMenu().add(0, Visibility.CARNET_AND_PARTNERS.id + carnetId, 0,
                                getString(R.string.route_add_visibility_carnet_and_partners, carnet.name));
                    }
                    popup.setOnMenuItemClickListener(this);
                    popup.show();
                }
                break;
            case R.id.route_add_btn_more:
                FragmentManager fm = getChildFragmentManager();
                // With an empty child back stack the more fragment is pushed with slide
                // animations; otherwise the button acts as the back key.
                if (fm.getBackStackEntryCount() == 0) {
                    if (null == mMoreFragment) {
                        mMoreFragment = new RouteAdd2MoreFragment();
                    }
                    // Animations are given as enter, exit, pop-enter and pop-exit, so the panel
                    // slides in on push and slides out on pop.
                    fm.beginTransaction()
                            .setCustomAnimations(R.anim.push_left_in_slow, 0, 0, R.anim.push_right_out_slow)
                            .replace(R.id.content_more, mMoreFragment)
                            .addToBackStack("RouteAdd2MoreFragment")
                            .commit();
                } else {
                    getActivity().onBackPressed();
                }
                break;
            case R.id.route_add_btn_publish:
                publish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result branch below is tested independently, each by its own request code and
        // usually RESULT_OK.
        if (requestCode == Base.get16BitHashCode(mEditFrom.getId()) && resultCode == Activity.RESULT_OK) {
            String address = intent.getStringExtra(ChooseLocationFragment.KEY_LOCATION);
            mMapFragment.setPinA(address);
        }
        if (requestCode == Base.get16BitHashCode(mEditTo.getId()) && resultCode == Activity.RESULT_OK) {
            String address = intent.getStringExtra(ChooseLocationFragment.KEY_LOCATION);
            mMapFragment.setPinB(address);
        }
        if (requestCode == Base.getClass16BitHashCode(TermPickerDialogFragment.class) && resultCode == Activity.RESULT_OK) {
            // 0 = fixed date, 1 = periodic time
            int termType = intent.getIntExtra(TermPickerDialogFragment.KEY_TYPE_INT, 0);
            Date date;
            switch (termType) {
                case 0:
                    date = (Date) intent.getSerializableExtra(TermPickerDialogFragment.KEY_DATE_DATE);
                    mListAdapter.setCustomDate(date, null, Route.DateType.SET);
                    break;
                case 1:
                    date = (Date) intent.getSerializableExtra(TermPickerDialogFragment.KEY_TIME_DATE);
                    // A missing days extra reads as -1, which setCustomDate rejects with
                    // IllegalArgumentException.
                    int days = intent.getIntExtra(TermPickerDialogFragment.KEY_DAYS_INT, -1);
                    mListAdapter.setCustomDate(date, days, Route.DateType.PERIODIC);
                    break;
            }
            // The term selection may have changed or been cleared, so the publish button state is
            // recomputed.
            updateGui(false);
        }
        if (requestCode == Base.getClass16BitHashCode(PriceRoomsDialogFragment.class) && resultCode == Activity.RESULT_OK) {
            // Missing extras fall back to -1 for seats and price.
            mRooms = intent.getIntExtra(PriceRoomsDialogFragment.KEY_ROOMS, -1);
            // The dialog returns an int price, stored as a float, for example 13 becomes 13.0f.
            mPrice = (float) intent.getIntExtra(PriceRoomsDialogFragment.KEY_PRICE, -1);
            mNegotiable = intent.getBooleanExtra(PriceRoomsDialogFragment.KEY_NEGOTIABLE, false);
            mCompanyCar = intent.getBooleanExtra(PriceRoomsDialogFragment.KEY_COMPANY_CAR, false);
            updateGui(false);
        }
        if (requestCode == Base.getClass16BitHashCode(LoginActivity.class) && resultCode == Activity.RESULT_OK) {
            // A successful login resumes the publish that sent the user there.
            publish();
        }
        if (requestCode == Base.getClass16BitHashCode(RouteAddConfirmDialogFragment.class)) {
            // exit starts true, so a cancelled confirm dialog also finishes the activity.
            boolean exit = true;

            if (resultCode == Activity.RESULT_OK) {
                boolean sendSms = intent.getBooleanExtra(RouteAddConfirmDialogFragment.KEY_SEND_BROADCAST, false);
                boolean addReturnTrip = intent.getBooleanExtra(RouteAddConfirmDialogFragment.KEY_ADD_RETURN_TRIP, false);

                // Each key of the added-routes map is broadcast when the user asked for SMS.
                if (sendSms && null != mAdded) {
                    for (Map.Entry<Integer, String> entity : mAdded.entrySet()) {
                        RouteApi.broadcast(entity.getKey());
                    }
                }
                if (addReturnTrip) {
                    // For the return trip the route is reversed in place and redrawn, the term
                    // selection is cleared so a new time must be picked, and the prompt is not
                    // offered again.
                    exit = false;
                    // prepare for adding route in opposite direction
                    mAdded = null;
                    mShowReturnTripAddPrompt = false;
                    mMapFragment.getRoute().reverse();
                    mMapFragment.refresh();
                    mListAdapter.setSelected(-1);
                }
            }

            if (exit)
                getActivity().finish();
        }
        // A successful phone entry resumes the publish that required it.
        if (requestCode == Base.getClass16BitHashCode(FillPhoneActivity.class) && resultCode == Activity.RESULT_OK) {
            publish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Pins A like setPinANearOffice, but only logged-in users get the office lookup, and the
     * nearest office is kept only when its distance is within the limit, for example 250 keeps it
     * and 350 falls back to the raw location; a null location is ignored.
     */
    public void setLocation(LatLng location) {
        if (null != location) {
            final Carnet.Office nearestOffice;

            if (OtoSession.getInstance().isLogged()) {
                Pair<Float, Carnet.Office> result = OtoSession.getInstance().getUser()
                        .getNearestOffice(location);
                // check distance
                if (null != result && result.first <= LOCATION_TIGHTENING_MAX_DISTANCE) {
                    nearestOffice = result.second;
                } else {
                    nearestOffice = null;
                }
            } else {
                nearestOffice = null;
            }

            if (null != nearestOffice) {
                mMapFragment.setPinA(nearestOffice.address.point, nearestOffice.address.getAddress());
            } else {
                mMapFragment.setPinA(location);
            }
        }
    }

    private void updateGui(boolean zoom) {
        // Builds the label as the seat count in bold at 1.4 size, the plural word, then the price
        // per person when a route is set, and finally a down-arrow icon.
        String num = String.valueOf(mRooms);
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        sb.append(num);
        // Span bounds cover just the number, for example seat count 3 spans from length 0 to 1.
        sb.setSpan(new StyleSpan(Typeface.BOLD), sb.length() - num.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(1.4f), sb.length() - num.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The plural form of the seat word is chosen by mRooms.
        sb.append(" ").append(getResources().getQuantityString(R.plurals.free_seats, mRooms));
        if (mMapFragment.getRoute().isRouteSet()) {
            if (null == mPrice || zoom) { // compute the price initially and after the route was loaded
                mPrice = mMapFragment.getRoute().getAvgPrice(mRooms);
            }
            // Company car takes precedence and shows a price of 0, then negotiable shows its
            // shortcut text, otherwise the stored price is formatted.
            String price = mCompanyCar ? OtoLocale.priceFormat(0.0f)
                    : mNegotiable ? getString(R.string.route_add_price_negotiable_shortcut)
                    : OtoLocale.priceFormat(mPrice);
            sb.append(", ").append(price);
            sb.setSpan(new StyleSpan(Typeface.BOLD), sb.length() - price.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new RelativeSizeSpan(1.4f), sb.length() - price.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append(getString(R.string.route_per_person));
        }
        sb.append(" ").append("{fa-angle-down}");
        // 15 is the length of "{fa-angle-down}", so the span covers exactly the icon token.
        sb.setSpan(new RelativeSizeSpan(1.4f), sb.length() - 15, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mRoomsPrice.setText(sb);

        final boolean polyline = null != mMapFragment.getPolyline();
        final boolean term = mListAdapter.getSelected() != -1;
        // Publishing needs both a route line on the map and a selected term.
        mBtnPublish.setEnabled(polyline && term);
    }

    private void publish() {
        // Login is checked before the phone; each redirect calls publish again from
        // onActivityResult on success.
        final OtoPreferences.User user = OtoPreferences.getInstance().getUser();
        if (!OtoSession.getInstance().isLogged()) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class),
                    Base.getClass16BitHashCode(LoginActivity.class));
            return;
        }
        if (!user.hasPhone() || !user.phoneVerified) {
            startActivityForResult(new Intent(getActivity(), FillPhoneActivity.class),
                    Base.getClass16BitHashCode(FillPhoneActivity.class));
            return;
        }

        RouteApi.Builder.AddRoute request = new RouteApi.Builder.AddRoute(
                true)
                .setType(mType)
                .setRoute(mMapFragment.getRoute());

        // Drivers and undefined types send seats, price and flags; passengers send null seats and
        // price.
        switch (mType) {
            case VEHICLE:
            case UNDEFINED:
                request.setRooms(mRooms)
                        .setPrice(mPrice)
                        .setPriceNegotiable(mNegotiable)
                        .setCompanyCar(mCompanyCar);
                break;
            case PERSON:
                request.setRooms(null)
                        .setPrice(null);
                break;
        }

        // date
        if (mListAdapter.getSelectedDateType() == Route.DateType.SET) {
            // Fixed-offset rows also report SET, so the date is now plus the offset, computed at
            // this moment; PERIODIC sends the day mask and the time taken from the custom date.
            request.setDate(mListAdapter.getSelectedDate(), true);
        } else if (mListAdapter.getSelectedDateType() == Route.DateType.PERIODIC) {
            Time time = new Time(mListAdapter.getSelectedDate().getTime());
            request.setDays(mListAdapter.getSelectedDays(), time);
        }

        // more
        if (null != mMoreFragment) {
            // The description is sent only when non-empty, and the carnet only when the more
            // fragment has a non-zero carnet id.
            String description = mMoreFragment.mDescription.getText().toString();
            if (!TextUtils.isEmpty(description))
                request.setDescription(description);
            if (mMoreFragment.mCarnetId != 0) {
                request.setCarnet(mMoreFragment.mCarnetId, mMoreFragment.mVisibility);
            }
        } else {
            // without the more fragment, use the user's carnet
            if (user.isLoggedInCarnet()) {
                // Without the more panel, a carnet user's route goes to their own carnet with
                // visibility ALL.
                request.setCarnet(user.getCarnet().idCarnet, Visibility.ALL);
            }
        }

        // The loader covers the screen until the request succeeds or fails.
        setProgressBarVisibility(View.VISIBLE);
        mLoader.setVisibility(View.VISIBLE);
        // The request runs on the io scheduler and its callbacks run on the main thread, so they
        // can update views.
        request.execute()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new RestSubscriber<RouteApi.RouteAddResponse>() {
                    @Override
                    public void failure(RestError error, RetrofitError exception) {
                        // server error
                        setProgressBarVisibility(View.GONE);
                        mLoader.setVisibility(View.GONE);
                        error.show();
                    }

                    @Override
                    public void onNext(RouteApi.RouteAddResponse data) {
                        setProgressBarVisibility(View.GONE);
                        mLoader.setVisibility(View.GONE);
                        // Kept so the confirm dialog's result can broadcast these routes.
                        mAdded = data.added;
                        // The dialog offers the return trip only while mShowReturnTripAddPrompt is
                        // still true.
                        RouteAddConfirmDialogFragment fragment = RouteAddConfirmDialogFragment.factory(mShowReturnTripAddPrompt);
                        fragment.setTargetFragment(RouteAdd2Fragment.this, Base.getClass16BitHashCode(RouteAddConfirmDialogFragment.class));
                        fragment.show(getFragmentManager(), "RouteAddConfirmDialogFragment");
                    }
                });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back pops the more fragment off the child stack and is consumed; with an empty stack
        // false lets the host handle it.
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public View getSnackbarParent() {
        // Snackbars from getSnackbarFactory are shown in the coordinator layout.
        return mCoordinator;
    }

    @Override
    public void onClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
        // The last row opens the term picker; any other row becomes the selected fixed offset.
        if (pos == mListAdapter.getItemCount() - 1) {
            Bundle args = new Bundle();
            // The picker is prefilled from the current selection; a selected fixed row arrives as
            // a SET date of now plus its offset.
            if (mListAdapter.getSelected() != -1) {
                switch (mListAdapter.getSelectedDateType()) {
                    case SET:
                        args.putInt(TermPickerDialogFragment.KEY_TYPE_INT, 0);
                        args.putSerializable(TermPickerDialogFragment.KEY_DATE_DATE, mListAdapter.getSelectedDate());
                        break;
                    case PERIODIC:
                        args.putInt(TermPickerDialogFragment.KEY_TYPE_INT, 1);
                        args.putSerializable(TermPickerDialogFragment.KEY_TIME_DATE, mListAdapter.getSelectedDate());
                        args.putInt(TermPickerDialogFragment.KEY_DAYS_INT, mListAdapter.getSelectedDays());
                        break;
                }
            }

            TermPickerDialogFragment term = new TermPickerDialogFragment();
            // The class hash request code routes the picked term to the term branch of
            // onActivityResult.
            term.setTargetFragment(RouteAdd2Fragment.this, Base.getClass16BitHashCode(TermPickerDialogFragment.class));
            term.setArguments(args);
            term.show(getFragmentManager(), "term_picker");
        } else {
            mListAdapter.setSelected(pos);
            updateGui(false);
        }
    }

    /**
     * No-op TextWatcher so listeners can override just onTextChanged.
     */
    public static class TextWatcherHelper implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Lists one row per fixed offset plus a trailing custom row; mSelected is the highlighted
     * position, with -1 meaning none.
     */
    class RouteAddTimeAdapter extends TimeBaseRecyclerAdapter<RouteAddTimeAdapter.ViewHolder> {
        private static final int COLOR_SELECTED = 0xFFBDC3C7;
        private static final int COLOR_DEFAULT = 0xFFECF0F1;
        private int mSelected = -1;
        private List<Long> mOptions;
        private Date mCustomDate;
        /**
         * Only set for periodic custom terms, as a seven-bit day mask.
         */
        private Integer mCustomDays;
        private RideAdapter.OnClickListener mClickListener;
        private Route.DateType mCustomDateType;

        public RouteAddTimeAdapter(RideAdapter.OnClickListener clickListener, Long[] options) {
            mClickListener = clickListener;
            // Arrays.asList gives a fixed-size list over the options array.
            mOptions = Arrays.asList(options);
        }

        /**
         * The first row reads as departing now, the last as custom, and all others share one
         * caption.
         */
        private CharSequence getCaption(int pos) {
            if (pos == 0)
                return getContext().getString(R.string.route_add_list_option_depart_now);
            if (pos == getItemCount() - 1)
                return getContext().getString(R.string.route_add_list_option_depart_custom);
            return getContext().getString(R.string.route_add_list_option_depart);
        }

        private CharSequence getTimeString(int pos) {
            // The custom row shows nothing until a custom term has been set.
            if (pos == getItemCount() - 1) { // custom
                if (mCustomDateType == null) {
                    return null;
                }
                switch (mCustomDateType) {
                    case PERIODIC:
                        return DateUtils.daysToString(mCustomDays);
                    case SET:
                    default:
                        return DateUtils.getRelativeDateString(mCustomDate, false);
                }
            }

            Long option = getItem(pos);
            String time;
            // Offsets of an hour or more show whole hours, for example 7,200,000 ms shows 2 with
            // the hour abbreviation; shorter ones show minutes, for example 900,000 ms shows 15.
            if (option == 0) {
                time = getContext().getString(R.string.route_add_list_option_now);
            } else if (option >= TimeUnit.HOURS.toMillis(1)) {
                // Integer division truncates, so only the whole-hour options here display exactly.
                time = (option / TimeUnit.HOURS.toMillis(1)) + " " + getContext().getString(R.string.hour_abbreviation);
            } else {
                time = TimeUnit.MINUTES.convert(option, TimeUnit.MILLISECONDS) + " " + getContext().getString(R.string.minute_abbreviation);
            }
            return time;
        }

        private CharSequence getTime(int pos) {
            // A new 24-hour HH:mm formatter is created on each call.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (pos == getItemCount() - 1) { // custom
                if (mCustomDateType == null) {
                    return null;
                }
                switch (mCustomDateType) {
                    case PERIODIC:
                        return sdf.format(mCustomDate);
                    case SET:
                    default:
                        return sdf.format(mCustomDate);
                }
            }

            // For example at 14:50 the 15-minute row shows 15:05, and each timer tick moves it on.
            Long option = getItem(pos);
            // show only the time to reduce text length on screen
            return sdf.format(new Date(System.currentTimeMillis() + option));
        }

        /**
         * SET accepts dates from the start of the current minute: at 10:15:42 the cutoff is
         * 10:15:00, so 10:15 passes and 10:14 shows an error and clears the selection.
         */
        public void setCustomDate(Date date, Integer days, Route.DateType type) {
            switch (type) {
                case SET:
                    Calendar now = GregorianCalendar.getInstance();
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);
                    if (date.before(now.getTime())) {
                        getSnackbarFactory().makeError(R.string.route_add_date_cannot_be_in_past, 0).show();
                        setSelected(-1);
                    } else {
                        mCustomDateType = Route.DateType.SET;
                        mCustomDate = date;
                        // A valid custom term selects the custom row and redraws it with the new
                        // texts.
                        setSelected(getItemCount() - 1);
                        notifyDataSetChanged();
                    }
                    break;
                case PERIODIC:
                    // days is a bit mask of the seven week days
                    if (null == days || days < 0 || days > 127) {
                        throw new IllegalArgumentException("days not set or out of range");
                    }
                    if (days == 0) {
                        getSnackbarFactory().makeError(R.string.route_add_must_choose_at_least_one_day, -1).show();
                        setSelected(-1);
                    } else {
                        mCustomDateType = Route.DateType.PERIODIC;
                        mCustomDate = date;
                        mCustomDays = days;
                        setSelected(getItemCount() - 1);
                        notifyDataSetChanged();
                    }
                    break;
            }
        }

        /**
         * Fixed rows are always SET, the custom row has its stored type, and no selection gives
         * null.
         */
        public Route.DateType getSelectedDateType() {
            if (mSelected == -1)
                return null;
            if (mSelected == getItemCount() - 1)
                return mCustomDateType;
            return Route.DateType.SET;
        }

        public Date getSelectedDate() {
            if (mSelected == -1) {
                return null;
            } else if (mSelected == getItemCount() - 1) { // custom
                return mCustomDate;
            } else {
                // Computed at call time, so repeated calls give later dates.
                return new Date(System.currentTimeMillis() + mOptions.get(mSelected));
            }
        }

        public int getSelectedDays() {
            if (getSelectedDateType() == Route.DateType.PERIODIC) {
                // Unboxes mCustomDays, which is set whenever the custom type is PERIODIC.
                return mCustomDays;
            }
            return 0;
        }

        public void setSelected(int pos) {
            mSelected = pos;
            // All rows are redrawn so the old highlight is cleared along with the new one being
            // drawn.
            notifyDataSetChanged();
        }

        public int getSelected() {
            return mSelected;
        }

        /**
         * Valid only for fixed rows; the custom row's position equals the list size.
         */
        public Long getItem(int pos) {
            return mOptions.get(pos);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.route_add_2__list_item, parent, false);
            return new ViewHolder(v, mClickListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.caption.setText(getCaption(position));
            holder.time.setText(getTime(position));
            holder.timeString.setText(getTimeString(position));
            // The selected row gets the darker color, all others the default.
            holder.container.setBackgroundColor(position == mSelected ? COLOR_SELECTED : COLOR_DEFAULT);

            // section titles above the first and the custom item
            if (position == 0) {
                holder.title.setText(R.string.fast_term);
                holder.title.setVisibility(View.VISIBLE);
            } else if (position == getItemCount() - 1) {
                holder.title.setText(R.string.any_term);
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the custom term.
            return mOptions.size() + 1;
        }

        @Override
        protected void onTimerTick(ViewHolder viewHolder, int position) {
            // Ticks that arrive after the fragment is detached are ignored.
            if (!RouteAdd2Fragment.this.isAdded())
                return;

            // Only the two time texts change; caption, color and title stay as bound.
            viewHolder.time.setText(getTime(position));
            viewHolder.timeString.setText(getTimeString(position));
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, which is stable because the rows never change order.
            return position;
        }

        /**
         * Holds one row's views, bound by id, and makes the whole row clickable.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            @BindView(R.id.route_add_time_item_container)
            RelativeLayout container;
            @BindView(R.id.route_add_time_item_caption)
            TextView caption;
            @BindView(R.id.route_add_time_item_time_string)
            TextView timeString;
            @BindView(R.id.route_add_time_item_time)
            TextView time;
            @BindView(R.id.route_add_time_item_title)
            TextView title;

            RideAdapter.OnClickListener mOnClickListener;

            public ViewHolder(View itemView, RideAdapter.OnClickListener onClickListener) {
                super(itemView);
                mOnClickListener = onClickListener;
                ButterKnife.bind(this, itemView);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (null != mOnClickListener)
                    mOnClickListener.onClick(v, this, getAdapterPosition());
            }
        }
    }
}
