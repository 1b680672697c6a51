/*
 * Shows the details of one route and drives a reserve/cancel/restore button for it. On resume it
 * asks RoutesManager for the route, either by a positive id or by a RouteContext, taken from the
 * fragment arguments or else the activity intent extras. The load listener stores mRoute, fills
 * every view, embeds a user details child fragment, fetches the route's reservations and builds
 * the options popup. Matching reservations are kept in mReservation, keyed by id, and fed by that
 * fetch and by MQTT callbacks registered only between onResume and onPause. configureContextPanel
 * turns route state, login state and reservation statuses into the button's text, enabled state
 * and CtxBtnAction tag, and onClick reads that tag back.
 */
package eu.quatavan.model.routes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.widget.PopupMenu;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NestedListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import eu.quatavan.widget.UrlImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.UserDetailsActivity;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.IocApplication;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.Common;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.conversations.ConversationsHeadersManager;
import eu.quatavan.model.reservations.ReservationsManager;
import eu.quatavan.model.reservations.api.Reservation;
import eu.quatavan.model.reservations.api.ReservationsUrl;
import eu.quatavan.model.routes.api.RouteDetails;
import eu.quatavan.model.routes.api.Status;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.search.api.SearchRoutes;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.user.UserDetailsFragment;
import eu.quatavan.util.ButtonHelper;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;

import java.util.Date;
import java.util.List;

public class RouteDetailsFragment extends BaseFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private static final String TAG = RouteDetailsFragment.class.getCanonicalName();

    /**
     * Argument key for an int route id. onResume uses it only when its value is above zero, and it
     * takes precedence over the route context key.
     */
    public static final String BUNDLE_KEY_ROUTE_ID = RouteDetailsFragment.class.getCanonicalName() + ".BUNDLE_KEY_ROUTE_ID";
    /**
     * Argument key for a Parcelable RoutesManager.RouteContext. It is read only when the id key
     * gives no positive value, and is used only if isValid() returns true.
     */
    public static final String BUNDLE_KEY_ROUTE_CONTEXT = RouteDetailsFragment.class.getCanonicalName() + ".BUNDLE_KEY_ROUTE_CONTEXT";

    /**
     * Item ids given to the options popup in createPopupMenu and matched again in onMenuItemClick.
     */
    private static final int MENU_USER_DETAILS = 1;
    private static final int MENU_OBSERVE = 2;
    private static final int MENU_CALL = 3;

    /**
     * Shared reservations manager. mResCallback is added to it in onResume and removed in onPause.
     */
    private ReservationsManager mResManager = ReservationsManager.getInstance();

    /**
     * Replaced by a new child fragment on every successful route load.
     */
    private UserDetailsFragment mUserDetailsFragment;

    /**
     * Root of the fragment layout, kept INVISIBLE from onCreateView until the load listener has
     * filled every view.
     */
    private RelativeLayout mParent;
    private UrlImageView mUserPhoto;
    private View mRouteTypeBckgnd;
    private View mRouteType;
    private IconTextView mTitle;
    private NestedListView mSpotsListView;
    private RouteSpotsAdapter mSpotsAdapter;
    private IconTextView mTerm;
    private IconTextView mPrice;
    private IconTextView mRooms;
    private LinearLayout mPriceRoomsContainer;
    private IconTextView mDescription;
    private LinearLayout mDescriptionContainer;
    private LinearLayout mOptionsContainer;
    private View mOptionSmoking;
    private View mOptionAC;
    private View mOptionAllowPets;
    private View mOptionOnlyWomens;
    private UrlImageView mVehiclePhoto;
    private IconTextView mVehicleDescription;
    /**
     * The outer panel and its two buttons belong to the activity window, not this fragment's view.
     * onStart looks them up, and they stay null when the layout lacks them, so every use checks
     * for null first.
     */
    private LinearLayout mOuterReservePanel;
    private OtoButton mBtnOuterReserve;
    private IconButton mBtnOuterOptions;
    /**
     * Created by createPopupMenu after the route is loaded. mObserveMenuItem is its checkable
     * observe entry, whose state is updated by the subscription callbacks.
     */
    private PopupMenu mOptionsPopup;
    private MenuItem mObserveMenuItem;

    /**
     * Handles the route load. The progress bar is hidden first. After that the result is dropped
     * if the fragment is detached or the route is null, and then the root view stays invisible.
     * mRoute is set before loadReservationsToRoute because that method and configureContextPanel
     * read it.
     */
    RoutesManager.OnRouteLoadListener mRouteLoad = new RoutesManager.OnRouteLoadListener() {
        @Override
        public void onRouteLoad(final RouteDetails.Route route) {
            setProgressBarVisibility(View.GONE);

            if (isAdded()) {
                if (route != null) {
                    mRoute = route;
                    loadReservationsToRoute();

                    // With a FROM city A and an END city B, the title becomes the resource text
                    // followed by " A > B".
                    String activityTitle = getString(R.string.route_details_activity_title);
                    activityTitle += ' ';
                    activityTitle += route.route.getSpot(SearchRoutes.SpotType.FROM).address.city;
                    activityTitle += " > ";
                    activityTitle += route.route.getSpot(SearchRoutes.SpotType.END).address.city;
                    getActivity().setTitle(activityTitle);

                    // The child fragment is given the driver id, the embedded mode flag and the
                    // route's conversation context. It is added into a container inside this
                    // layout.
                    mUserDetailsFragment = new UserDetailsFragment();
                    Bundle args = new Bundle();
                    args.putInt(UserDetailsFragment.BUNDLE_KEY_USER_ID, route.driver.idUser);
                    args.putBoolean(UserDetailsFragment.BUNDLE_KEY_EMMBLEED_MODE, true);
                    args.putParcelable(UserDetailsFragment.BUNDLE_KEY_CONVERSTION_CONTEXT, route.getConversationContext());
                    mUserDetailsFragment.setArguments(args);
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.route_details_user_details_container, mUserDetailsFragment).commit();
                    mUserPhoto.load(OtoApiUrl.getBaseUrl(route.driver.photoUrl));

                    // PERSON routes get the person icon, and any other type gets the car icon. It
                    // is drawn white at 20dp over a type-specific background drawable.
                    Iconify.IconValue icTypeValue;
                    if (route.type == Type.PERSON) {
                        icTypeValue = Iconify.IconValue.oto_person;
                    } else {
                        icTypeValue = Iconify.IconValue.oto_car;
                    }
                    IconDrawable icType = new IconDrawable(getActivity(), icTypeValue).sizeDp(20).color(Color.WHITE);
                    ViewHelper.setBackground(mRouteType, icType);

                    Drawable typeBckgnd;
                    if (route.type == Type.PERSON) {
                        typeBckgnd = getResources().getDrawable(R.drawable.route_details_type_person_bckgnd);
                    } else {
                        typeBckgnd = getResources().getDrawable(R.drawable.route_details_type_vehicle_bckgnd);
                    }
                    ViewHelper.setBackground(mRouteTypeBckgnd, typeBckgnd);

                    // Price, free seats and their container are shown only for VEHICLE routes and
                    // hidden for every other type.
                    mPrice.setVisibility(route.type == Type.VEHICLE ? View.VISIBLE : View.GONE);
                    mRooms.setVisibility(route.type == Type.VEHICLE ? View.VISIBLE : View.GONE);
                    mPriceRoomsContainer.setVisibility(route.type == Type.VEHICLE ? View.VISIBLE : View.GONE);

                    // The title's from and to addresses come from the FROM and TO spots, decorated
                    // by GooglePlaces, while the activity title above uses the END spot's city.
                    CharSequence from = GooglePlaces.getDecoratedLocation(route.route.getSpot(SearchRoutes.SpotType.FROM).address.getAddress());
                    CharSequence to = GooglePlaces.getDecoratedLocation(route.route.getSpot(SearchRoutes.SpotType.TO).address.getAddress());


                    // Each type has its own title template. Any type other than VEHICLE or PERSON
                    // throws IllegalArgumentException out of this callback.
                    int colorRegular = getResources().getColor(R.color.text_regular);
                    switch (route.type) {
                        case VEHICLE:
                            // Bold and the regular colour are attached to the placeholders before
                            // replaceEach runs. The two arrays are paired by index, so [rooms]
                            // receives route.free and [roomsLabel] receives the plural seat label,
                            // which gets no span of its own.
                            SpannableStringBuilder title = new SpannableStringBuilder(getString(R.string.route_details_vehicle_title));
                            title.setSpan("[userName]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
                            title.setSpan("[rooms]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
                            title.setSpan("[from]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
                            title.setSpan("[to]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
                            title.replaceEach(new CharSequence[]{"[userName]", "[from]", "[to]",  "[rooms]",  "[roomsLabel]"},
                                    new CharSequence[]{route.driver.shortName, from, to, String.valueOf(route.free), getResources().getQuantityString(R.plurals.free_seats, route.free)});
                            mTitle.setText(title);

                            break;
                        case PERSON:
                            title = new SpannableStringBuilder(getString(R.string.route_details_person_title));
                            title.setSpan("[userName]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
                            title.setSpan("[from]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
                            title.setSpan("[to]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
                            title.replaceEach(new CharSequence[]{"[userName]", "[from]", "[to]"},
                                    new CharSequence[]{route.driver.shortName, from, to});
                            mTitle.setText(title);
                            break;
                        default:
                            throw new IllegalArgumentException("Illegal route type");
                    }

                    // The spots list shows every spot of the route through RouteSpotsAdapter,
                    // defined at the end of this class.
                    mSpotsAdapter = new RouteSpotsAdapter(getActivity(), route.route.spots);
                    mSpotsListView.setAdapter(mSpotsAdapter);

                    // Date, time and city for the term line all come from the departure spot.
                    RouteDetails.Spot sFrom = route.route.getSpot(SearchRoutes.SpotType.FROM);

                    // When the route has recurring days, [term] is the days joined by ", ", so two
                    // days D1 and D2 give "D1, D2". When days is null or empty, it is a relative
                    // date for the departure time. [time] and [city] come from the departure spot.
                    SpannableStringBuilder term = new SpannableStringBuilder(getString(R.string.route_details_term));
                    term.replaceEach(new CharSequence[]{"[term]", "[time]", "[city]"},
                            new CharSequence[]{(route.days != null && route.days.size() > 0) ? TextUtils.join(", ", route.days.toArray()) : DateUtils.getRelativeDateString(sFrom.time.getTime(), true) , DateUtils.format(DateUtils.Format.OTO_TIME, sFrom.time), sFrom.address.city});
                    // An estimated departure time adds a second line of explanatory text at 60%
                    // size.
                    if (sFrom.estimated) {
                        term.append('\n');
                        term.append(getString(R.string.route_details_estimated_time), new RelativeSizeSpan(0.6f));
                    }
                    mTerm.setText(term);

                    // A 30dp calendar icon is placed left of the term text with 10dp padding.
                    IconDrawable icon = new IconDrawable(getActivity(), Iconify.IconValue.oto_calendar).colorRes(R.color.text_blue).sizeDp(30);
                    mTerm.setCompoundDrawablePadding(DisplayHelper.dip(10));
                    mTerm.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                    // For free = 3 the seats text is "3 " followed by the plural label for 3. A
                    // value of 0 or below shows the "full" text instead.
                    if (route.type == Type.VEHICLE) {
                        mPrice.setText(route.route.priceDetails.getDecorated());
                        if (route.free > 0) {
                            mRooms.setText(String.format("%d %s", route.free, getResources().getQuantityString(R.plurals.free_seats, route.free)));
                        } else {
                            mRooms.setText(getString(R.string.route_details_full));
                        }
                    }

                    // A null or empty description hides the whole description container, not just
                    // the text.
                    if (route.description != null && route.description.length() > 0) {
                        mDescription.setText(route.description);
                    } else {
                        mDescriptionContainer.setVisibility(View.GONE);
                    }

                    // route.options is a bit mask of the route's amenities
                    mOptionsContainer.setVisibility(route.options > 0 ? View.VISIBLE : View.GONE);
                    // Each view tests one bit: 1 shows AC, 2 the no-smoking icon, 4 pets, 8 women only. For
                    // example options = 5 shows AC and pets. A value of 0 or below hides the whole
                    // row above regardless.
                    mOptionSmoking.setVisibility((route.options & 2) > 0 ? View.VISIBLE : View.GONE);
                    mOptionAC.setVisibility((route.options & 1) > 0 ? View.VISIBLE : View.GONE);
                    mOptionAllowPets.setVisibility((route.options & 4) > 0 ? View.VISIBLE : View.GONE);
                    mOptionOnlyWomens.setVisibility((route.options & 8) > 0 ? View.VISIBLE : View.GONE);

                    // The vehicle text is assembled only from the parts that are present. Mark and
                    // model give "mark model", and a colour adds a new line at 80% size. With all
                    // three null the text is empty.
                    if (route.type == Type.VEHICLE && route.vehicle != null) {
                        SpannableStringBuilder ssb = new SpannableStringBuilder();

                        if (route.vehicle.mark != null) {
                            ssb.append(route.vehicle.mark);
                            ssb.append(' ');
                        }
                        if (route.vehicle.model != null) {
                            ssb.append(route.vehicle.model);
                        }
                        if (route.vehicle.color != null) {
                            ssb.append("\n");
                            ssb.append(route.vehicle.color, new RelativeSizeSpan(0.8f));
                        }
                        mVehicleDescription.setText(ssb);

                        // An empty or missing photo URL falls back to the placeholder picture
                        // resource. The image is still hidden when there is neither text nor a
                        // photo of the vehicle's own.
                        boolean hasPhoto = route.vehicle.photoUrl != null && route.vehicle.photoUrl.length() > 0;
                        mVehiclePhoto.setCircle(false);
                        mVehiclePhoto.load(OtoApiUrl.getBaseUrl(hasPhoto ? route.vehicle.photoUrl : getString(R.string.vehicle_no_photo_picture_url)));
                        mVehiclePhoto.setVisibility(ssb.length() > 0 || hasPhoto ? View.VISIBLE : View.GONE);
                    } else {
                        mVehiclePhoto.setVisibility(View.GONE);
                        mVehicleDescription.setVisibility(View.GONE);
                    }

                    // createPopupMenu reads mRoute.idRoute, so it runs only after mRoute is set.
                    // The root becomes visible as the final step.
                    createPopupMenu();
                    mParent.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Receives the result of subscribe or unsubscribe. Only Status.ACTIVE counts as subscribed,
     * and every other status unchecks the observe item and shows the unsubscribe toast.
     */
    SubscriptionsManager.OnSubscribeListener mOnSubscribeListener = new SubscriptionsManager.OnSubscribeListener() {
        @Override
        public void onSubscribe(Status success) {
            if (RouteDetailsFragment.this.isAdded()) {
                boolean isSubscriber = success == Status.ACTIVE;

                mObserveMenuItem.setChecked(isSubscriber);

                Toast.makeText(getActivity(), isSubscriber ? R.string.conversation_subscribe_success : R.string.conversation_unsubscribe_success, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Null until a load succeeds. onResume uses that null to decide whether to start a load, so a
     * resumed fragment does not load again.
     */
    private RouteDetails.Route mRoute;
    /**
     * Reservations that match this route, keyed by idReservation. Putting a reservation whose id
     * is already present replaces the older entry.
     */
    private SparseArray<Reservation> mReservation = new SparseArray<Reservation>();

    /**
     * Receives reservation events pushed over MQTT. Each method returns true only when the event
     * changed this fragment's state.
     */
    ReservationsManager.OnMqttReservationListener mResCallback = new ReservationsManager.OnMqttReservationListener() {
        @Override
        public boolean onMqttReservationStatusChange(int idReservation, Reservation.ReservationStatus status) {
            Log.d(TAG, "onMqttReservationStatusChange: idReservation=" + idReservation + ", status=" + status.name());

            boolean result = false;
            // A status change is stored and redraws the panel only for a reservation already in
            // mReservation; unknown ids return false.
            Reservation res = mReservation.get(idReservation);
            if (res != null) {
                // Entries only enter mReservation after mRoute is set, so configureContextPanel
                // can read mRoute safely here.
                res.status = status;
                configureContextPanel();
                result = true;
            }

            return result;
        }

        @Override
        public boolean onMqttReservation(Reservation reservation) {
            Log.d(TAG, "onMqttReservation: idReservation=" + reservation.idReservation + ", status=" + reservation.status.name());

            boolean result = false;
            // Before the route has loaded every pushed reservation is ignored, and afterwards only
            // those matching the route's conversation context are stored.
            boolean isMatch = mRoute != null && reservation.isMatch(mRoute.getConversationContext());
            if (isMatch) {
                Log.d(TAG, "onMqttReservation: isMatch=true");

                mReservation.put(reservation.idReservation, reservation);
                configureContextPanel();
                result = true;
            }

            return result;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, keeps references to the views, and gives each option view a 20dp
        // icon in the regular text colour.
        View v = inflater.inflate(R.layout.route_details__fragment, container, false);

        mParent = (RelativeLayout) v.findViewById(R.id.route_details_parent);
        mUserPhoto = (UrlImageView) v.findViewById(R.id.route_details_user_photo);
        mRouteTypeBckgnd = v.findViewById(R.id.route_details_route_type_bckgnd);
        mRouteType = v.findViewById(R.id.route_details_route_type);
        mTitle = (IconTextView) v.findViewById(R.id.route_details_title);
        mSpotsListView = (NestedListView) v.findViewById(R.id.route_details_spots_container);
        mTerm = (IconTextView) v.findViewById(R.id.route_details_term);
        mPrice = (IconTextView) v.findViewById(R.id.route_details_price);
        mRooms = (IconTextView) v.findViewById(R.id.route_details_rooms);
        mPriceRoomsContainer = (LinearLayout) v.findViewById(R.id.route_details_pricerooms_container);
        mDescription = (IconTextView) v.findViewById(R.id.route_details_description);
        mDescriptionContainer = (LinearLayout) v.findViewById(R.id.route_details_description_container);
        mOptionsContainer = (LinearLayout) v.findViewById(R.id.route_details_options_container);
        mOptionSmoking = v.findViewById(R.id.route_details_option_smoking);
        mOptionAC = v.findViewById(R.id.route_details_option_ac);
        mOptionAllowPets = v.findViewById(R.id.route_details_option_pets_allowed);
        mOptionOnlyWomens = v.findViewById(R.id.route_details_option_only_womens);
        mVehiclePhoto = (UrlImageView) v.findViewById(R.id.route_details_vehicle_photo);
        mVehicleDescription = (IconTextView) v.findViewById(R.id.route_details_vehicle_description);

        IconDrawable icOptionNoSmoking = new IconDrawable(getActivity(), Iconify.IconValue.oto_no_smoking).sizeDp(20).colorRes(R.color.text_regular);
        ViewHelper.setBackground(mOptionSmoking, icOptionNoSmoking);

        IconDrawable icOptionAC = new IconDrawable(getActivity(), Iconify.IconValue.oto_air_condition).sizeDp(20).colorRes(R.color.text_regular);
        ViewHelper.setBackground(mOptionAC, icOptionAC);

        IconDrawable icOptionAllowPets = new IconDrawable(getActivity(), Iconify.IconValue.oto_pet).sizeDp(20).colorRes(R.color.text_regular);
        ViewHelper.setBackground(mOptionAllowPets, icOptionAllowPets);

        IconDrawable icOptionOnlyWomens = new IconDrawable(getActivity(), Iconify.IconValue.oto_woman).sizeDp(20).colorRes(R.color.text_regular);
        ViewHelper.setBackground(mOptionOnlyWomens, icOptionOnlyWomens);

        // Tapping an option icon shows a toast with that option's caption, handled in onClick.
        mOptionSmoking.setOnClickListener(this);
        mOptionAC.setOnClickListener(this);
        mOptionAllowPets.setOnClickListener(this);
        mOptionOnlyWomens.setOnClickListener(this);

        mParent.setVisibility(View.INVISIBLE);
        mUserPhoto.setOnClickListener(this);


        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check on mOuterReservePanel makes the lookup run once per fragment instance.
        // Both buttons start disabled until configureContextPanel enables them, and the reserve
        // button is assumed to exist whenever the panel does.
        if (mOuterReservePanel == null) {
            mOuterReservePanel = (LinearLayout) getActivity().getWindow().getDecorView().findViewById(R.id.route_details_layout_btns_bottom);
            if (mOuterReservePanel != null) {
                mBtnOuterReserve = (OtoButton) getActivity().getWindow().getDecorView().findViewById(R.id.route_details_btn_reserve);
                mBtnOuterReserve.setOnClickListener(this);
                mBtnOuterReserve.setEnabled(false);

                mBtnOuterOptions = (IconButton) getActivity().getWindow().getDecorView().findViewById(R.id.route_details_btn_options);
                mBtnOuterOptions.setOnClickListener(this);
                mBtnOuterOptions.setEnabled(false);

                IconDrawable icon = new IconDrawable(mBtnOuterOptions.getContext(), Iconify.IconValue.oto_ellipsis_v).colorRes(R.color.white).sizeDp(20);
                ViewHelper.setBackground(mBtnOuterOptions, icon);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment arguments win over the activity's intent extras, and having neither throws
        // IllegalArgumentException. If neither a positive id nor a valid context is present, no
        // load starts and the root stays invisible.
        boolean isLoaded = mRoute != null;
        if (!isLoaded) {
            Bundle b;
            if (getArguments() != null) {
                b = getArguments();
            } else {
                b = getActivity().getIntent().getExtras();
            }
            if (b == null) {
                throw new IllegalArgumentException("Cannot run RouteDetailsFragment without parameters");
            }
            if (b.getInt(BUNDLE_KEY_ROUTE_ID) > 0) {
                int idRoute = b.getInt(BUNDLE_KEY_ROUTE_ID);
                RoutesManager.getInstance().getRoute(idRoute, mRouteLoad);
                setProgressBarVisibility(View.VISIBLE);
            } else if (b.containsKey(BUNDLE_KEY_ROUTE_CONTEXT)) {
                RoutesManager.RouteContext ro = b.getParcelable(BUNDLE_KEY_ROUTE_CONTEXT);
                if (ro != null && ro.isValid()) {
                    setProgressBarVisibility(View.VISIBLE);
                    RoutesManager.getInstance().getRoute(ro.idRoute, ro.from, ro.fromPt, ro.to, ro.toPt, mRouteLoad);
                }
            }
        }

        // Added on every resume and removed in onPause, so MQTT updates reach this fragment only
        // while it is resumed.
        mResManager.addReservationCallback(mResCallback);
    }

    @Override
    public void onPause() {
        super.onPause();

        mResManager.removeReservationCallback(mResCallback);
    }

    /**
     * Requires mRoute. The reserve button is disabled while reservations are fetched. Logged-in
     * users fetch the route's reservations, keep the matching ones and then configure the panel.
     * Logged-out users go straight to configureContextPanel.
     */
    private void loadReservationsToRoute() {
        if (mBtnOuterReserve != null) {
            mBtnOuterReserve.setEnabled(false);
        }
        Log.d(TAG, "loadReservationsToRoute");

        ReservationsManager.OnReservationsResponse l = new ReservationsManager.OnReservationsResponse() {

            @Override
            public void onResponse(List<Reservation> reservations) {
                if (RouteDetailsFragment.this.isAdded()) {
                    // The callback may arrive after the fragment is detached, and then it is
                    // skipped entirely, including hiding the progress bar.
                    OtoPreferences.User user = OtoSession.getInstance().getUser();
                    for (Reservation res : reservations) {
                        // A match is checked against the conversation context, the driver id and
                        // the logged-in user's id.
                        boolean isMatch = res.isMatch(mRoute.getConversationContext(), mRoute.driver.idUser, user.idUser, false);
                        Log.d(TAG, "loadReservationsToRoute: idReservation=" + res.idReservation + ", isMatch=" + isMatch);

                        if (isMatch) {
                            mReservation.put(res.idReservation, res);
                        }
                    }

                    configureContextPanel();

                    setProgressBarVisibility(View.GONE);
                }
            }
        };

        if (OtoSession.getInstance().isLogged()) {
            setProgressBarVisibility(View.VISIBLE);
            ReservationsManager.getInstance().getReservationsByRoute(mRoute.idRoute, l);
        } else {
            configureContextPanel();
        }
    }

    /**
     * Returns the first stored reservation, in the iterator's order, whose status equals the given
     * one. It returns null when none has that status or the array is empty.
     */
    private Reservation getReservationByStatus(Reservation.ReservationStatus status) {
        Reservation result = null;

        ConversationsHeadersManager.SparseArrayIterator<Reservation> it = new ConversationsHeadersManager.SparseArrayIterator<>(mReservation);
        while (it.hasNext()) {
            Reservation res = it.next();
            if (res.status == status) {
                result = res;
                break;
            }
        }

        return result;
    }

    /**
     * Requires mRoute. A route is active when its status is ACTIVE and dtActiveTo is null or later
     * than now. For example, an ACTIVE route whose dtActiveTo has already passed counts as
     * inactive, and its reserve button stays visible but disabled.
     */
    private void configureContextPanel() {
        boolean isVehicle = mRoute.type == Type.VEHICLE;
        boolean isActive = mRoute.status == Status.ACTIVE && (mRoute.dtActiveTo == null || mRoute.dtActiveTo.after(new Date()));

        // The reserve button is reset to visible, disabled and tagged RESERVE before the branches.
        // Any branch that sets nothing leaves this default.
        if (mBtnOuterOptions != null) {
            mBtnOuterOptions.setEnabled(true);
        }
        if (mBtnOuterReserve != null) {
            mBtnOuterReserve.setEnabled(false);
            mBtnOuterReserve.setVisibility(View.VISIBLE);
            mBtnOuterReserve.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.RESERVE);
        }

        // Person routes hide the reserve panel whatever the login state.
        if (!isVehicle) {
            if (mOuterReservePanel != null) {
                mOuterReservePanel.setVisibility(View.GONE);
            }
        } else {
            //vehicleRoute
            if (OtoSession.getInstance().isLogged()) {
                OtoPreferences.User user = OtoSession.getInstance().getUser();
                if (mOuterReservePanel != null) {
                    mOuterReservePanel.setVisibility(View.VISIBLE);
                }
                // This branch only runs for vehicles, so isDriver is equal to isMineOffer.
                boolean isMineOffer = mRoute.driver.idUser == user.idUser;
                boolean isDriver = isMineOffer && isVehicle;
                boolean hasAnyWaiting = false;
                boolean hasAnyAccepted = false;
                boolean hasAnyCancelledDriver = false;
                boolean hasAnyCancelledPassenger = false;
                // Every stored reservation is scanned. A single reservation with a given status is
                // enough to set the matching flag.
                for (int i = 0; i < mReservation.size(); i++) {
                    Reservation res = mReservation.valueAt(i);
                    hasAnyWaiting |= res.status == Reservation.ReservationStatus.WAITING;
                    hasAnyAccepted |= res.status == Reservation.ReservationStatus.ACCEPTED;
                    hasAnyCancelledDriver |= res.status == Reservation.ReservationStatus.DRIVER_CANCELLED;
                    hasAnyCancelledPassenger |= res.status == Reservation.ReservationStatus.PASSENGER_CANCELLED;
                }
                if (mBtnOuterReserve != null) {
                    if (!isActive) {
                        //         [Reservation disabled]
                        mBtnOuterReserve.setVisibility(View.VISIBLE);
                        mBtnOuterReserve.setEnabled(false);
                    } else {
                        // Waiting or accepted reservations take priority and show Cancel.
                        // Otherwise cancelled ones may show Restore, and with none of these the
                        // Reserve case applies.
                        if (hasAnyWaiting || hasAnyAccepted) {
                            //        [Cancel reservation]
                            mBtnOuterReserve.setVisibility(View.VISIBLE);
                            mBtnOuterReserve.setText(R.string.reservation_cancel);
                            mBtnOuterReserve.setEnabled(true);
                            mBtnOuterReserve.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.CANCEL_RESERVATION);
                            ButtonHelper.configureButton(mBtnOuterReserve, ButtonHelper.Type.WHITE);
                        } else if (hasAnyCancelledDriver || hasAnyCancelledPassenger) {
                            // Each side may only restore its own cancellation. A driver who sees
                            // only PASSENGER_CANCELLED, or a passenger who sees only
                            // DRIVER_CANCELLED, matches neither branch and keeps the disabled
                            // RESERVE default.
                            if (isDriver && hasAnyCancelledDriver) {
                                //       [Restore reservation cancelled by the driver]
                                mBtnOuterReserve.setVisibility(View.VISIBLE);
                                mBtnOuterReserve.setText(R.string.reservation_restore);
                                mBtnOuterReserve.setEnabled(true);
                                mBtnOuterReserve.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.RESTORE_RESERVATION);
                                ButtonHelper.configureButton(mBtnOuterReserve, ButtonHelper.Type.WHITE);
                            } else if (!isDriver && hasAnyCancelledPassenger) {
                                //       [Restore reservation cancelled by the passenger]
                                mBtnOuterReserve.setVisibility(View.VISIBLE);
                                mBtnOuterReserve.setText(R.string.reservation_restore);
                                mBtnOuterReserve.setEnabled(true);
                                mBtnOuterReserve.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.RESTORE_RESERVATION);
                                ButtonHelper.configureButton(mBtnOuterReserve, ButtonHelper.Type.WHITE);
                            }
                        } else {
                            //       [Reserve]
                            if (isMineOffer) {
                                if (mOuterReservePanel != null) {
                                    mOuterReservePanel.setVisibility(View.GONE);
                                }
                            } else {
                                mBtnOuterReserve.setVisibility(View.VISIBLE);
                                mBtnOuterReserve.setEnabled(true);
                                mBtnOuterReserve.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.RESERVE);
                            }
                        }
                    }
                }
            } else {
                // Logged-out users get an enabled Reserve button. onClick then sends them to the
                // login screen instead of reserving.
                if (mOuterReservePanel != null) {
                    mOuterReservePanel.setVisibility(View.VISIBLE);
                }
                if (mBtnOuterReserve != null) {
                    mBtnOuterReserve.setEnabled(true);
                    mBtnOuterReserve.setVisibility(View.VISIBLE);
                    mBtnOuterReserve.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.RESERVE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving while the fragment is detached are ignored.
        if (isAdded()) {
            switch (v.getId()) {
                case R.id.route_details_btn_reserve:
                    if (mRoute != null) {
                        OtoSession session = OtoSession.getInstance();
                        if (!session.isLogged()) {
                            // The current activity intent is passed to LoginActivity as a redirect
                            // extra, and this activity is finished.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.putExtra("eu.quatavan.LoginFragment.REDIRECT_INTENT", getActivity().getIntent());
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            // The tag set by configureContextPanel selects the action. Any other
                            // value reaches the default branch and throws.
                            CtxBtnAction action = (CtxBtnAction) v.getTag(R.string.tag_conversation_ctx_btn_action);
                            switch (action) {
                                case RESERVE:
                                    reserve();
                                    break;
                                case CANCEL_RESERVATION:
                                    cancel();
                                    break;
                                case RESTORE_RESERVATION:
                                    restore();
                                    break;
                                default:
                                    throw new IllegalArgumentException("CtxBtnAction == " + action.name());
                            }
                        }
                    }
                    break;
                case R.id.route_details_btn_options:
                    // The options button is enabled by configureContextPanel, which runs in the
                    // same load callback that then builds the popup.
                    mOptionsPopup.show();
                    break;
                case R.id.route_details_user_photo:
                    showUserDetails();
                    break;
                case R.id.route_details_option_smoking:
                    IocApplication.showToast(R.string.route_details_option_no_smoking_caption);
                    break;
                case R.id.route_details_option_ac:
                    IocApplication.showToast(R.string.route_details_option_air_condition_caption);
                    break;
                case R.id.route_details_option_pets_allowed:
                    IocApplication.showToast(R.string.route_details_option_allow_pets_caption);
                    break;
                case R.id.route_details_option_only_womens:
                    IocApplication.showToast(R.string.route_details_option_only_womens_caption);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs only when the outer options button exists. It adds profile, call and observe items in
     * that order. Observe starts unchecked and disabled, and the isSubscriber answer enables it
     * and checks it to match the answer, if the fragment is still attached.
     */
    private void createPopupMenu() {
        if (mBtnOuterOptions != null) {
            mOptionsPopup = new PopupMenu(getActivity(), mBtnOuterOptions);
            mOptionsPopup.getMenu().add(Menu.NONE, MENU_USER_DETAILS, Menu.NONE, getString(R.string.route_details_user_profile));
            mOptionsPopup.getMenu().add(Menu.NONE, MENU_CALL, Menu.NONE, getString(R.string.action_conv_call));
            mObserveMenuItem = mOptionsPopup.getMenu().add(Menu.NONE, MENU_OBSERVE, Menu.NONE, getString(R.string.route_details_observe));

            mOptionsPopup.setOnMenuItemClickListener(this);

            mObserveMenuItem.setCheckable(true).setChecked(false).setEnabled(false);

            SubscriptionsManager.OnIsSubscriberListener l = new SubscriptionsManager.OnIsSubscriberListener() {
                @Override
                public void onSubscriber(boolean isSubscriber) {
                    if (RouteDetailsFragment.this.isAdded()) {
                        mObserveMenuItem.setCheckable(true).setChecked(isSubscriber).setEnabled(true);
                    }
                }
            };
            SubscriptionsManager.getInstance().isSubscriber(mRoute.idRoute, l, null);
        }
    }

    /**
     * The route's own driver gets a toast instead of a booking. Everyone else reserves one seat,
     * and routes with recurring days use the overload with the extra 0 and null arguments. A
     * success toast appears only while attached, and a failure shows nothing here.
     */
    private void reserve() {
        OtoSession session = OtoSession.getInstance();
        if (session.getUser().idUser == mRoute.driver.idUser) {
            Toast.makeText(getActivity(), R.string.route_details_cannot_book_place_in_their_own_trip, Toast.LENGTH_SHORT).show();
        } else {
            ReservationsManager.OnReservationStatusListener l = new ReservationsManager.OnReservationStatusListener() {

                @Override
                public void onReservationStatus(boolean success) {
                    if (RouteDetailsFragment.this.isAdded() && success) {
                        Toast.makeText(getActivity(), R.string.conversation_reserve_success, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            int rooms = 1;
            if (mRoute.days != null && mRoute.days.size() > 0) {
                ReservationsManager.getInstance().reserve(mRoute.getConversationContext(), rooms, 0, null, null, l, getActivity());
            } else {
                ReservationsManager.getInstance().reserve(mRoute.getConversationContext(), rooms, null, l, getActivity());
            }
        }
    }

    /**
     * The caller's role is derived by comparing the driver id with the logged-in user. An ACCEPTED
     * reservation is looked up first, then a WAITING one; with neither, nothing is sent and the
     * button is left as it was.
     */
    private void cancel() {
        // Failure re-enables the button that was disabled when the request went out. Success keeps
        // it disabled until configureContextPanel runs again, for example on a status change.
        ReservationsManager.OnReservationStatusListener l = new ReservationsManager.OnReservationStatusListener() {
            @Override
            public void onReservationStatus(boolean success) {
                if (RouteDetailsFragment.this.isAdded()) {
                    if (success) {
                        Toast.makeText(getActivity(), R.string.conversation_cancel_success, Toast.LENGTH_SHORT).show();
                    } else {
                        mBtnOuterReserve.setEnabled(true);
                    }
                }
            }
        };

        // The logged-in user is treated as DRIVER when they own the route and as PASSENGER
        // otherwise.
        ReservationsUrl.UserType type = mRoute.driver.idUser == OtoSession.getInstance().getUser().idUser ? ReservationsUrl.UserType.DRIVER : ReservationsUrl.UserType.PASSENGER;
        Reservation res = getReservationByStatus(Reservation.ReservationStatus.ACCEPTED);
        if (res == null) {
            res = getReservationByStatus(Reservation.ReservationStatus.WAITING);
        }
        if (res != null) {
            ReservationsManager.getInstance().cancel(res.idReservation, type, l);

            // Disabling right after sending keeps repeated taps from sending the request again
            // while it is pending.
            mBtnOuterReserve.setEnabled(false);
        }
    }

    /**
     * Restores the reservation cancelled by the caller's own side: DRIVER_CANCELLED for the
     * route's driver, PASSENGER_CANCELLED for anyone else. If no such reservation is stored,
     * nothing is sent and the button is left as it was.
     */
    private void restore() {
        boolean isDriver = mRoute.driver.idUser == OtoSession.getInstance().getUser().idUser;
        Reservation res = getReservationByStatus(isDriver ? Reservation.ReservationStatus.DRIVER_CANCELLED : Reservation.ReservationStatus.PASSENGER_CANCELLED);
        ReservationsUrl.UserType type = isDriver ? ReservationsUrl.UserType.DRIVER : ReservationsUrl.UserType.PASSENGER;
        ReservationsManager.OnReservationStatusListener l = new ReservationsManager.OnReservationStatusListener() {
            @Override
            public void onReservationStatus(boolean success) {
                if (RouteDetailsFragment.this.isAdded()) {
                    if (success) {
                        Toast.makeText(getActivity(), R.string.conversation_restore_success, Toast.LENGTH_SHORT).show();
                    } else {
                        mBtnOuterReserve.setEnabled(true);
                    }
                }
            }
        };
        if (res != null) {
            ReservationsManager.getInstance().restore(res.idReservation, type, l);

            // Disabled while the request is pending. The listener re-enables it only when the
            // restore fails.
            mBtnOuterReserve.setEnabled(false);
        }
    }

    /**
     * Opens the user details screen for the route's driver with the route's conversation context.
     * Nothing happens before the route has loaded.
     */
    private void showUserDetails() {
        if (mRoute != null) {
            Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
            intent.putExtra(UserDetailsFragment.BUNDLE_KEY_CONVERSTION_CONTEXT, mRoute.getConversationContext());
            intent.putExtra(UserDetailsFragment.BUNDLE_KEY_USER_ID, mRoute.driver.idUser);
            startActivity(intent);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_USER_DETAILS:
                showUserDetails();
                break;
            case MENU_OBSERVE:
                if (mRoute != null) {
                    if (item.isChecked()) {
                        SubscriptionsManager.getInstance().unsubscribe(mRoute.idRoute, mOnSubscribeListener, getActivity());
                    } else {
                        SubscriptionsManager.getInstance().subscribe(mRoute.idRoute, mOnSubscribeListener, getActivity());
                    }
                }
                break;
            case MENU_CALL:
                if (mRoute != null) {
                    // Calls the route's driver through Common.call, identified by user id.
                    Common.call(getActivity(), mRoute.driver.idUser);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Actions the reserve button carries as its tag. configureContextPanel only sets RESERVE,
     * CANCEL_RESERVATION and RESTORE_RESERVATION.
     */
    private enum CtxBtnAction {
        RESERVE,
        CANCEL_RESERVATION,
        RESTORE_RESERVATION,
        DELETE_SUBSCRIBER;

        private CtxBtnAction() {
        }
    }

    /**
     * One row per route spot. Rows are recycled through convertView, with their child views cached
     * in a ViewHolder.
     */
    private class RouteSpotsAdapter extends ArrayAdapter<RouteDetails.Spot> {

        private LayoutInflater mInflater;

        public RouteSpotsAdapter(Context context, List<RouteDetails.Spot> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // The holder is stored as the tag only when a row is inflated, and recycled rows reuse
            // the holder they already carry.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.route_details_spot__item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.mIcon = (ImageView) v.findViewById(R.id.route_spot_icon);
                vh.mAddress = (IconTextView) v.findViewById(R.id.route_spot_relation);
                vh.mTime = (IconTextView) v.findViewById(R.id.route_spot_time);
                v.setTag(vh);
            } else {
                v = convertView;
            }

            ViewHolder vh = (ViewHolder) v.getTag();

            RouteDetails.Spot spot = getItem(position);
            // Size, colour and typeface are set in both branches because a recycled row may still
            // carry the styling of a different spot type.
            if (spot.isType(SearchRoutes.SpotType.SEGMENT_INSIDE)) {
                vh.mAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                vh.mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                vh.mAddress.setTextColor(getResources().getColor(R.color.text_regular));
                vh.mTime.setTextColor(getResources().getColor(R.color.text_regular));
                vh.mAddress.setTypeface(Typeface.DEFAULT_BOLD);
                vh.mTime.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                vh.mAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                vh.mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                vh.mAddress.setTextColor(getResources().getColor(R.color.text_muted));
                vh.mTime.setTextColor(getResources().getColor(R.color.text_muted));
                vh.mAddress.setTypeface(Typeface.DEFAULT);
                vh.mTime.setTypeface(Typeface.DEFAULT);
            }

            // FROM, TO and inner segment spots get a 28dp marker in green, red and orange. Every
            // other spot gets a muted 18dp marker, with its height cut to 18dp while the width
            // stays 28dp.
            IconDrawable icon = new IconDrawable(getContext(), Iconify.IconValue.oto_map_marker);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayHelper.dip(28), DisplayHelper.dip(28));
            lp.gravity = Gravity.CENTER;

            if (spot.isType(SearchRoutes.SpotType.FROM)) {
                icon.colorRes(R.color.text_green).sizeDp(28);
            } else if (spot.isType(SearchRoutes.SpotType.TO)) {
                icon.colorRes(R.color.text_red).sizeDp(28);
            } else if (spot.isType(SearchRoutes.SpotType.SEGMENT_INSIDE)) {
                icon.colorRes(R.color.text_orange).sizeDp(28);
            } else {
                icon.colorRes(R.color.text_muted).sizeDp(18);
                lp.height = DisplayHelper.dip(18);
            }

            vh.mIcon.setLayoutParams(lp);
            vh.mIcon.setImageDrawable(icon);
            vh.mAddress.setText(GooglePlaces.getDecoratedLocation(spot.address.getAddress()));

            // The suffix names the kind of time shown: departure for FROM, arrival for TO, and
            // estimated for every other spot. A FROM spot therefore reads "<time>, <departure
            // text>".
            String spotTimeAddon;

            if (spot.isType(SearchRoutes.SpotType.FROM)) {
                spotTimeAddon = ", " + getString(R.string.route_details_departure_time);
            } else if (spot.isType(SearchRoutes.SpotType.TO)) {
                spotTimeAddon = ", " + getString(R.string.route_details_arrival_time);
            } else {
                spotTimeAddon = ", " + getString(R.string.route_details_estimated_time);
            }

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(DateUtils.format(DateUtils.Format.OTO_TIME, spot.time));
            // On inner segment rows the suffix is scaled by 0.777, so with 18sp text it renders at
            // about 14sp (18 × 0.777 ≈ 13.99), the same size as the other rows.
            ssb.append(spotTimeAddon, new StyleSpan(Typeface.NORMAL), new RelativeSizeSpan(spot.isType(SearchRoutes.SpotType.SEGMENT_INSIDE) ? 0.777f : 1f));
            vh.mTime.setText(ssb);

            return v;
        }

        /**
         * Child views of one spot row, looked up once when the row is inflated.
         */
        private class ViewHolder {
            ImageView mIcon;
            IconTextView mAddress;
            IconTextView mTime;
        }
    }

}
