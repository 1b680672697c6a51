/*
 * Shows one route's details. load() reads a route id or RouteContext, plus an optional date, from
 * the fragment arguments or else the host activity's extras, and asks RouteManager for the route.
 * When the route arrives, mRouteLoad fills the header, title, term, spots, price, seats, options
 * and vehicle views. For a logged-in user it also fetches that route's reservations into
 * mReservation, and configureContextPanel then picks the footer: a reserve button, or a panel for
 * a waiting or accepted reservation. Between onResume and onPause, a ReservationManager listener
 * feeds pushed reservation changes into the same map and reruns configureContextPanel.
 */
package eu.quatavan.model.route;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;

import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.ReservationActivity;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.UserDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.lib.Common;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.reservation.ReservationSparseArray;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.model.route.dialog.DatePickerDialogFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.user.UserDetailsFragment;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.reservation.ReservationApi;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;
import eu.quatavan.widget.UrlImageView;

import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One onClick handles every clickable view and dispatches on view id. getSnackbarParent gives
 * SnackbarFactory the coordinator layout, so snackbars from getSnackbarFactory() attach there.
 */
public class RouteDetailsFragment extends BaseFragment implements View.OnClickListener,
        SnackbarFactory.ParentProvider {

    /**
     * Log tag for the Log.d traces of reservation loading and pushed reservation events.
     */
    private static final String TAG = "eu.quatavan.model.route.RouteDetailsFragment";

    /**
     * Key for an int route id. load() uses it only when its value is above 0, and then it wins
     * over KEY_ROUTE_CONTEXT. All three keys are prefixed with the canonical class name so they
     * don't collide with other extras in the same bundle.
     */
    public static final String KEY_ROUTE_ID = RouteDetailsFragment.class.getCanonicalName() + ".KEY_ROUTE_ID";

    /**
     * Key for a parcelable RouteManager.RouteContext. It is read only when no positive route id is
     * present, and ignored when it is null or isValid() is false.
     */
    public static final String KEY_ROUTE_CONTEXT = RouteDetailsFragment.class.getCanonicalName() + ".KEY_ROUTE_CONTEXT";

    /**
     * Key for a serializable Date passed to RouteManager.getRoute. When it is absent, null is
     * passed. onActivityResult overwrites it with the date picked in the dialog before reloading.
     */
    public static final String KEY_ROUTE_DATE = RouteDetailsFragment.class.getCanonicalName() + ".KEY_ROUTE_DATE";

    /**
     * Action stored as a view tag on mReserveBtn under R.id.tag_conversation_ctx_btn_action.
     * configureContextPanel writes it and onClick switches on it to decide what the reserve button
     * opens.
     */
    private enum CtxBtnAction {
        RESERVE,
        RESERVATION_DETAILS
    }

    /**
     * Returned by getSnackbarParent, so every option-caption snackbar is anchored to this layout.
     */
    @BindView(R.id.coordinator)
    CoordinatorLayout mCoordinatorLayout;

    /**
     * Root of the route content. onViewCreated makes it INVISIBLE and mRouteLoad shows it only
     * after every view is filled, so a failed or null load leaves it hidden.
     */
    @BindView(R.id.route_details_parent)
    RelativeLayout mParent;

    /**
     * Header strip, shown only for cyclic routes. It holds the weekday summary and the change-date
     * button.
     */
    @BindView(R.id.route_details_header)
    RelativeLayout mHeader;

    /**
     * Opens DatePickerDialogFragment. Enabled only while the loaded route is active.
     */
    @BindView(R.id.route_details_header_btn_change_date)
    OtoButton mHeaderBtn;

    @BindView(R.id.route_details_header_text)
    TextView mHeaderText;

    /**
     * Footer containing mReserveBtn. Its visibility is driven only by setPanelsVisibility.
     */
    @BindView(R.id.route_details_btn_footer)
    LinearLayout mReservePanel;

    @BindView(R.id.route_details_title)
    IconTextView mTitle;

    @BindView(R.id.route_details_term)
    IconTextView mTerm;

    @BindView(R.id.route_details_description_container)
    LinearLayout mDescriptionContainer;

    @BindView(R.id.route_details_description)
    IconTextView mDescription;

    @BindView(R.id.route_details_options_container)
    LinearLayout mOptionsContainer;

    @BindView(R.id.route_details_user_photo)
    UrlImageView mUserPhoto;

    @BindView(R.id.route_details_price)
    IconTextView mPrice;

    @BindView(R.id.route_details_rooms)
    IconTextView mRooms;

    @BindView(R.id.route_details_vehicle_photo)
    UrlImageView mVehiclePhoto;

    @BindView(R.id.route_details_spots_container)
    SpotsListView mSpotsListView;

    @BindView(R.id.route_details_vehicle_description)
    IconTextView mVehicleDescription;

    @BindView(R.id.route_details_route_type)
    View mRouteType;

    @BindView(R.id.route_details_route_type_bckgnd)
    View mRouteTypeBckgnd;

    /**
     * Its enabled state, text and CtxBtnAction tag are set in every logged-in and logged-out
     * driver branch of configureContextPanel.
     */
    @BindView(R.id.route_details_btn_reserve)
    OtoButton mReserveBtn;

    @BindView(R.id.route_details_trip_info)
    IconTextView mTripInfo;

    /**
     * Footer shown instead of the reserve panel when the user has a waiting or accepted
     * reservation on this route.
     */
    @BindView(R.id.route_details_res_passenger_footer)
    RelativeLayout mResPassengerPanel;

    @BindView(R.id.route_details_res_passenger_photo)
    UrlImageView mResPassengerPhoto;

    @BindView(R.id.route_details_res_passenger_text)
    TextView mResPassengerText;

    /**
     * Its plain tag (not the keyed one) holds the ReservationDetails shown in the panel, which
     * onClick reads to open that reservation.
     */
    @BindView(R.id.route_details_res_passenger_btn)
    OtoButton mResPassengerBtn;

    /**
     * The four option views get icon backgrounds in onViewCreated, are shown per bit of
     * mRoute.options, and show a caption snackbar when clicked.
     */
    @BindView(R.id.route_details_option_ac)
    View mOptionAC;

    @BindView(R.id.route_details_option_smoking)
    View mOptionSmoking;

    @BindView(R.id.route_details_option_only_womens)
    View mOptionOnlyWomens;

    @BindView(R.id.route_details_option_pets_allowed)
    View mOptionAllowPets;

    /**
     * Hidden together with price and rooms whenever the route is not in driver mode.
     */
    @BindView(R.id.route_details_pricerooms_container)
    LinearLayout mPriceRoomsContainer;

    /**
     * Shared singleton. mResCallback is registered with it in onResume and removed in onPause.
     */
    private ReservationManager mResManager = ReservationManager.getInstance();

    /**
     * Null until the first successful load. onResume uses that null check to choose between a full
     * load and only refreshing reservations, and the click and menu handlers return early while it
     * is null.
     */
    private RouteDetails mRoute;

    /**
     * Reservations relevant to this route, keyed by idReservation. The list fetch clears and
     * refills it, pushed events add or update entries, and configureContextPanel reads it through
     * getOneByStatus.
     */
    private ReservationSparseArray<ReservationDetails> mReservation = new ReservationSparseArray<>();

    /**
     * Embedded driver profile. mRouteLoad first looks it up in the child FragmentManager by
     * container id, so a fragment restored after recreation is reused rather than a second one
     * being added.
     */
    private UserDetailsFragment mUserDetailsFragment;

    @Override
    public View getSnackbarParent() {
        return mCoordinatorLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View layout = inflater.inflate(
                R.layout.route_details__fragment,
                container,
                false
        );
        ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each option view gets a 20dp icon in the regular text colour as its background, so no
        // separate image view is needed.
        IconDrawable iconDrawable = new IconDrawable(getActivity(), OtoIcons.oto_no_smoking)
                .sizeDp(20).colorRes(R.color.text_regular);
        ViewHelper.setBackground(
                mOptionSmoking,
                iconDrawable
        );
        iconDrawable = new IconDrawable(getActivity(), OtoIcons.oto_air_condition)
                .sizeDp(20).colorRes(R.color.text_regular);
        ViewHelper.setBackground(
                mOptionAC,
                iconDrawable
        );
        iconDrawable = new IconDrawable(getActivity(), OtoIcons.oto_pet)
                .sizeDp(20).colorRes(R.color.text_regular);
        ViewHelper.setBackground(
                mOptionAllowPets,
                iconDrawable
        );
        iconDrawable = new IconDrawable(getActivity(), OtoIcons.oto_woman)
                .sizeDp(20).colorRes(R.color.text_regular);
        ViewHelper.setBackground(
                mOptionOnlyWomens,
                iconDrawable
        );
        // All four option views share onClick, which maps each view id to its caption string.
        mOptionSmoking.setOnClickListener(this);
        mOptionAC.setOnClickListener(this);
        mOptionAllowPets.setOnClickListener(this);
        mOptionOnlyWomens.setOnClickListener(this);

        // Initial state: content hidden and both footers and the trip-status line gone, until the
        // route and reservations arrive and configureContextPanel decides what to show.
        mParent.setVisibility(View.INVISIBLE);
        mReserveBtn.setOnClickListener(this);
        mReservePanel.setVisibility(View.GONE);
        mResPassengerBtn.setOnClickListener(this);
        mResPassengerPanel.setVisibility(View.GONE);
        mHeaderBtn.setOnClickListener(this);
        mTripInfo.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isLoaded = mRoute != null;
        if(!isLoaded) {
            load();
        } else {
            loadReservationsToRoute();
        }
        mResManager.addReservationCallback(mResCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        mResManager.removeReservationCallback(mResCallback);
    }

    /**
     * Arguments take precedence over the activity's extras, so the fragment works both when added
     * with arguments and as the content of an activity started with extras. With neither it
     * throws. With a positive id it loads by id. Otherwise a valid RouteContext loads by id plus
     * from/to addresses and points. A missing or invalid context returns without showing progress,
     * leaving the content invisible.
     */
    private void load() {
        Bundle bundle;
        if(getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = getActivity().getIntent().getExtras();
        }

        if(bundle == null) throw new IllegalArgumentException(
                "Cannot run RouteDetailsFragment without parameters");

        // Null when the key is absent, which RouteManager receives as "no specific date".
        Date date = (Date)bundle.getSerializable(KEY_ROUTE_DATE);

        // getInt defaults to 0, so a missing, zero or negative id falls through to the context
        // branch. For example, {KEY_ROUTE_ID: 0, KEY_ROUTE_CONTEXT: ctx} loads through ctx.
        if(bundle.getInt(KEY_ROUTE_ID, 0) > 0) {
            Integer idRoute = bundle.getInt(KEY_ROUTE_ID);
            setProgressBarVisibility(View.VISIBLE);
            RouteManager.getInstance().getRoute(idRoute.intValue(), date, mRouteLoad);
        } else if(bundle.containsKey(KEY_ROUTE_CONTEXT)) {
            RouteManager.RouteContext ctx = (RouteManager.RouteContext)bundle.getParcelable(KEY_ROUTE_CONTEXT);
            if(ctx == null || !ctx.isValid()) return;
            setProgressBarVisibility(View.VISIBLE);
            RouteManager.getInstance().getRoute(ctx.idRoute, date, ctx.from, ctx.fromPt, ctx.to, ctx.toPt, mRouteLoad);
        }
    }

    /**
     * Callback for both RouteManager.getRoute overloads, including the reload after a date change,
     * so it must fully overwrite every view each time.
     */
    RouteManager.OnRouteLoadListener mRouteLoad = new RouteManager.OnRouteLoadListener() {

        @Override
        public void onRouteLoad(RouteDetails root) {
            // Progress is hidden before the guards so the spinner goes away even when the fragment
            // was detached or the route came back null. In both of those cases nothing else
            // changes and the content stays as it was.
            setProgressBarVisibility(View.GONE);
            if(!isAdded()) return;
            if(root == null) return;
            mRoute = root;

            boolean driverMode = mRoute.type.isDriver();
            // Started before filling the views. Its result comes back asynchronously through a
            // RestCallback, and configureContextPanel then needs mRoute already assigned, which it
            // is by this point.
            loadReservationsToRoute();

            // Action-bar subtitle such as "CityA > CityB", built from the FROM and END spots'
            // cities.
            String from = mRoute.spots.getSpot(Spots.Spot.SpotType.FROM).address.city + " > "
                        + mRoute.spots.getSpot(Spots.Spot.SpotType.END).address.city;
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.route_details_activity_title));
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(from);

            int color = getResources().getColor(R.color.text_regular);
            // Only cyclic routes get the header with their weekdays and the currently shown trip
            // date. Bold, coloured spans are placed on the placeholder tokens before replaceEach
            // swaps in the values, the same order used by every template in this method.
            if(mRoute.isCyclic()) {
                SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.route_details_periodic_info));
                sb.setSpan("[weekdays]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                sb.setSpan("[date]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                sb.replaceEach(new CharSequence[]{
                                "[weekdays]", "[date]"
                        },
                        new CharSequence[]{
                                DateUtils.daysToString(mRoute.days),
                                DateUtils.format(DateUtils.Format.WEEKDAY_DATE_MONTH, mRoute.trip.date)
                        }
                );
                mHeaderText.setText(sb);
                mHeader.setVisibility(View.VISIBLE);
                // The date can be changed only on an active route, so the picker is unreachable
                // otherwise.
                mHeaderBtn.setEnabled(mRoute.isActive());
            } else {
                mHeader.setVisibility(View.GONE);
            }

            // The child manager restores the embedded fragment on recreation, so this lookup
            // returns it and the add below is skipped.
            mUserDetailsFragment = (UserDetailsFragment)getChildFragmentManager()
                    .findFragmentById(R.id.route_details_user_details_container);
            if(mUserDetailsFragment == null) {
                mUserDetailsFragment = new UserDetailsFragment();
                Bundle bundle = new Bundle();
                // The driver's id, embed mode and conversation context configure the embedded
                // profile.
                bundle.putInt(UserDetailsFragment.KEY_USER_ID, mRoute.driver.idUser);
                bundle.putBoolean(UserDetailsFragment.KEY_EMBED_MODE, true);
                bundle.putParcelable(UserDetailsFragment.KEY_CONVERSATION_CONTEXT, mRoute.getConversationContext());
                mUserDetailsFragment.setArguments(bundle);
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.route_details_user_details_container, mUserDetailsFragment)
                        .commit();
            }
            mUserPhoto.load(mRoute.driver.pictureUrl);

            // Passenger trips get a white person icon on the person background. All other trip
            // types get the car icon on the vehicle background.
            OtoIcons icon = mRoute.trip.type.isPassenger() ? OtoIcons.oto_person : OtoIcons.oto_car;
            IconDrawable iconDrawable = new IconDrawable(getActivity(), icon).sizeDp(20).color(Color.WHITE);
            ViewHelper.setBackground(mRouteType, iconDrawable);
            Drawable bckgnd = mRoute.trip.type.isPassenger() ?
                    getResources().getDrawable(R.drawable.route_details_type_person_bckgnd) :
                    getResources().getDrawable(R.drawable.route_details_type_vehicle_bckgnd);
            ViewHelper.setBackground(mRouteTypeBckgnd, bckgnd);

            // Price, seats and their container appear only when mRoute.type is a driver type.
            mPrice.setVisibility(driverMode ? View.VISIBLE : View.GONE);
            mRooms.setVisibility(driverMode ? View.VISIBLE : View.GONE);
            mPriceRoomsContainer.setVisibility(driverMode ? View.VISIBLE : View.GONE);

            CharSequence departure = Address.getDecoratedLocation(mRoute.spots.getSpot(Spots.Spot.SpotType.FROM).address.getAddress());
            CharSequence destination = Address.getDecoratedLocation(mRoute.spots.getSpot(Spots.Spot.SpotType.TO).address.getAddress());
            // UNDEFINED and VEHICLE share the vehicle template with seat count and label, PERSON
            // uses the shorter template without seats, and any other value throws. The plural
            // label falls back to 0 when freeSeats is null, so getQuantityString never unboxes a
            // null Integer.
            switch(mRoute.trip.type) {
                case UNDEFINED:
                case VEHICLE:
                    SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.route_details_vehicle_title));
                    sb.setSpan("[userName]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                    sb.setSpan("[rooms]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                    sb.setSpan("[from]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                    sb.setSpan("[to]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                    sb.replaceEach(new CharSequence[]{
                                    "[userName]", "[from]", "[to]", "[rooms]", "[roomsLabel]"},
                            new CharSequence[]{
                                    mRoute.driver.display, departure, destination, String.valueOf(mRoute.freeSeats),
                                    getResources().getQuantityString(R.plurals.free_seats, mRoute.freeSeats != null ? mRoute.freeSeats : 0)
                            }
                    );
                    mTitle.setText(sb);
                    break;
                case PERSON:
                    sb = new SpannableStringBuilder(getString(R.string.route_details_person_title));
                    sb.setSpan("[userName]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                    sb.setSpan("[from]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                    sb.setSpan("[to]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
                    sb.replaceEach(new CharSequence[]{"[userName]", "[from]", "[to]"},
                            new CharSequence[]{mRoute.driver.display, departure, destination}
                    );
                    mTitle.setText(sb);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal route type");
            }

            // The full spot list goes to the custom list view, which lays out the stops.
            mSpotsListView.setSpots(mRoute.spots);

            // Term line from the departure spot: its weekday/date, its time and its city. When the
            // time is only estimated, a note is appended on a new line at 60% text size.
            Spots.Spot spot = mRoute.spots.getSpot(Spots.Spot.SpotType.FROM);
            SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.route_details_term));
            sb.replaceEach(new CharSequence[]{"[term]", "[time]", "[city]"},
                    new CharSequence[]{
                        DateUtils.format(DateUtils.Format.WEEKDAY_DATE_MONTH, spot.time),
                        DateUtils.format(DateUtils.Format.OTO_TIME, spot.time),
                        spot.address.city
                    }
            );
            if(spot.estimated) {
                sb.append('\n');
                sb.append(getString(R.string.route_details_estimated_time), new RelativeSizeSpan(0.6f));
            }
            mTerm.setText(sb);

            // 30dp blue calendar icon to the left of the term, with 10dp padding converted to
            // pixels by DisplayHelper.dip.
            iconDrawable = new IconDrawable(getActivity(), OtoIcons.oto_calendar)
                    .colorRes(R.color.text_blue).sizeDp(30);
            mTerm.setCompoundDrawablePadding(DisplayHelper.dip(10));
            mTerm.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

            // The price text is replaced only when the route has a price. Seats show a count with
            // a plural label, for example freeSeats=3 gives "3 " followed by the plural text for
            // 3. Null, zero or negative counts show the "full" string instead.
            if(driverMode) {
                if(mRoute.price != null) mPrice.setText(mRoute.price.getDecorated());
                if(mRoute.freeSeats != null && mRoute.freeSeats.compareTo(Integer.valueOf(0)) > 0) {
                    String roomsStr = getResources().getQuantityString(R.plurals.free_seats, mRoute.freeSeats);
                    mRooms.setText(String.format(Locale.getDefault(), "%d %s", mRoute.freeSeats, roomsStr));
                } else {
                    mRooms.setText(getString(R.string.route_details_full));
                }
            }

            // A null or empty description hides its whole container.
            if(mRoute.description == null || mRoute.description.length() <= 0) {
                mDescriptionContainer.setVisibility(View.GONE);
            } else {
                mDescription.setText(mRoute.description);
            }

            // options is a bit mask: 0x01 air condition, 0x02 smoking, 0x04 pets, 0x08 women only.
            // For example, options = 4 shows the container and, of these four, only the pets icon.
            mOptionsContainer.setVisibility(mRoute.options > 0 ? View.VISIBLE : View.GONE);
            mOptionSmoking.setVisibility((mRoute.options & 0x02) > 0 ? View.VISIBLE : View.GONE);
            mOptionAC.setVisibility((mRoute.options & 0x01) > 0 ? View.VISIBLE : View.GONE);
            mOptionAllowPets.setVisibility((mRoute.options & 0x04) > 0 ? View.VISIBLE : View.GONE);
            mOptionOnlyWomens.setVisibility((mRoute.options & 0x08) > 0 ? View.VISIBLE : View.GONE);

            // The vehicle text is "mark model", then a line break and the colour at 80% size, with
            // each null part skipped. For example, mark "M", model null and colour "C" give "M " +
            // "\n" + "C". Without a usable picture URL, the string-resource placeholder URL is
            // loaded. The photo is shown if there is any text or a real photo.
            if(driverMode && mRoute.vehicle != null) {
                SpannableStringBuilder vehicleDetails = new SpannableStringBuilder();
                if(mRoute.vehicle.mark != null) {
                    vehicleDetails.append(mRoute.vehicle.mark);
                    vehicleDetails.append(' ');
                }
                if(mRoute.vehicle.model != null) {
                    vehicleDetails.append(mRoute.vehicle.model);
                }
                if(mRoute.vehicle.color != null) {
                    vehicleDetails.append("\n");
                    vehicleDetails.append(mRoute.vehicle.color, new RelativeSizeSpan(0.8f));
                }
                mVehicleDescription.setText(vehicleDetails);

                boolean hasPhoto = mRoute.vehicle.pictureUrl != null && mRoute.vehicle.pictureUrl.length() > 0;
                mVehiclePhoto.setRounded(false);
                mVehiclePhoto.load(hasPhoto ? mRoute.vehicle.pictureUrl : getString(R.string.vehicle_no_photo_picture_url));
                mVehiclePhoto.setVisibility(vehicleDetails.length() > 0 || hasPhoto ? View.VISIBLE : View.GONE);
            } else {
                mVehiclePhoto.setVisibility(View.GONE);
                mVehicleDescription.setVisibility(View.GONE);
            }

            // Revealed only now, once every view holds this route's data.
            mParent.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Requires mRoute to be set, since it reads its id and trip date. When logged out it
     * configures the footer at once. When logged in it fetches reservations for this route and
     * trip date, filters them, and only then configures the footer.
     */
    private void loadReservationsToRoute() {
        Log.d(TAG, "loadReservationsToRoute");
        if(!OtoSession.getInstance().isLogged()) {
            configureContextPanel();
        } else {
            setProgressBarVisibility(View.VISIBLE);
            ReservationApi.getReservationsToRoute(mRoute.idRoute, null, mRoute.trip.date, null,
                new RestCallback<ReservationApi.ReservationListResponse>() {
                    @Override
                    public void failure(RestError restError, RetrofitError error) {
                        setProgressBarVisibility(View.GONE);
                        // RestError.show() reports the failure. mReservation keeps its previous
                        // contents and the footer is not reconfigured.
                        restError.show();
                    }

                    @Override
                    public void success(ReservationApi.ReservationListResponse resList, Response response) {
                        setProgressBarVisibility(View.GONE);
                        // The response can arrive after the fragment is detached, when
                        // getResources() and the views are no longer usable.
                        if (!isAdded()) return;
                        OtoPreferences.User user = OtoSession.getInstance().getUser();
                        // Cleared before refilling so reservations gone since the last fetch, or
                        // belonging to a previous trip date, don't linger.
                        mReservation.clear();
                        for (ReservationDetails res : resList.reservations) {
                            // The driver viewing their own route keeps every reservation. Anyone
                            // else keeps only those for which isMatch accepts the route's
                            // conversation context, the driver's id and the user's id.
                            boolean isOwnRoute = mRoute.driver.idUser == user.idUser;
                            boolean isMatch = res.isMatch(mRoute.getConversationContext(), mRoute.driver.idUser, user.idUser, false);
                            Log.d(TAG, "loadReservationsToRoute: idReservation=" + res.idReservation
                                    + ", isMatch=" + isMatch);
                            if (!isOwnRoute && !isMatch) continue;
                            mReservation.put(res.idReservation, res);
                        }
                        configureContextPanel();
                    }
                });
        }
    }

    /**
     * Push listener registered with ReservationManager between onResume and onPause. Each method
     * returns true only when the event was applied to this route's map, and false otherwise.
     */
    ReservationManager.OnMqttReservationListener mResCallback = new ReservationManager.OnMqttReservationListener() {

        @Override
        public boolean onMqttReservationStatusChange(int idReservation, Reservation.Status newStatus) {
            if(!isAdded()) return false;
            Log.d(TAG, "onMqttReservationStatusChange: idReservation=" + idReservation + ", status=" + newStatus.name());
            ReservationDetails res = mReservation.get(idReservation);
            if(res != null) {
                res.status = newStatus;
                configureContextPanel();
                return true;
            }
            return false;
        }

        @Override
        public boolean onMqttReservation(ReservationDetails res) {
            if(!isAdded() || mRoute == null) return false;
            boolean result = false;
            Log.d(TAG, "onMqttReservation: idReservation=" + res.idReservation
                    + ", status=" + res.status.name());
            if(res.isMatch(mRoute.getConversationContext())) {
                Log.d(TAG, "onMqttReservation: isMatch=true");
                mReservation.put(res.idReservation, res);
                configureContextPanel();
                result = true;
            }
            return result;
        }
    };

    /**
     * Decides the footer in this order. The trip-status line shows only on inactive routes.
     * Non-driver routes hide both footers. Logged-out users get an enabled reserve button, and own
     * routes a disabled one. Otherwise a WAITING reservation beats an ACCEPTED one, and with
     * neither the reserve button shows, disabled when the route is inactive. For example, one
     * WAITING plus one ACCEPTED shows the waiting one.
     */
    private void configureContextPanel() {
        if(!isAdded()) return;

        // Unlike mRouteLoad, which uses mRoute.type, this reads mRoute.trip.type and treats a null
        // trip as not driver mode.
        boolean driverMode = mRoute.trip != null && mRoute.trip.type.isDriver();
        boolean isActive = mRoute.isActive();
        mTripInfo.setText(mRoute.getTripStatus(getResources()));
        mTripInfo.setVisibility(!isActive ? View.VISIBLE : View.GONE);

        if(!driverMode) {
            setPanelsVisibility(false, false, false);
        } else if(!OtoSession.getInstance().isLogged()) {
            mReserveBtn.setEnabled(true);
            mReserveBtn.setText(R.string.route_details_reserve);
            mReserveBtn.setTag(R.id.tag_conversation_ctx_btn_action, CtxBtnAction.RESERVE);
            setPanelsVisibility(false, false, true);
        } else {
            OtoPreferences.User user = OtoSession.getInstance().getUser();
            boolean isOwnRoute = mRoute.driver.idUser == user.idUser;
            if(isOwnRoute) {
                mReserveBtn.setEnabled(false);
                mReserveBtn.setText(R.string.route_details_reserve);
                mReserveBtn.setTag(R.id.tag_conversation_ctx_btn_action, CtxBtnAction.RESERVE);
                setPanelsVisibility(false, false, true);
            } else {
                ReservationDetails waitingRes = mReservation.getOneByStatus(Reservation.Status.WAITING);
                ReservationDetails acceptedRes = mReservation.getOneByStatus(Reservation.Status.ACCEPTED);
                if(waitingRes != null) {
                    // The panel shows the reservation's driver picture and context text for the
                    // current user, and the reservation itself becomes the button's tag for
                    // onClick.
                    mResPassengerPhoto.load(waitingRes.driver.pictureUrl);
                    mResPassengerText.setText(waitingRes.getContextText(getResources(), user.idUser));
                    mResPassengerBtn.setTag(waitingRes);
                    setPanelsVisibility(false, true, false);
                } else if(acceptedRes != null) {
                    mResPassengerPhoto.load(acceptedRes.driver.pictureUrl);
                    mResPassengerText.setText(acceptedRes.getContextText(getResources(), user.idUser));
                    mResPassengerBtn.setTag(acceptedRes);
                    setPanelsVisibility(false, true, false);
                } else if(!isActive) {
                    mReserveBtn.setEnabled(false);
                    mReserveBtn.setText(R.string.route_details_reserve);
                    mReserveBtn.setTag(R.id.tag_conversation_ctx_btn_action, CtxBtnAction.RESERVE);
                    setPanelsVisibility(false, false, true);
                } else {
                    mReserveBtn.setEnabled(true);
                    mReserveBtn.setText(R.string.route_details_reserve);
                    mReserveBtn.setTag(R.id.tag_conversation_ctx_btn_action, CtxBtnAction.RESERVE);
                    setPanelsVisibility(false, false, true);
                }
            }
        }
    }

    /**
     * Maps the passenger and reserve flags to VISIBLE or GONE. Every branch of
     * configureContextPanel passes at most one true, so the two footers never show together.
     */
    private void setPanelsVisibility(boolean headVisibility, boolean resPassengerVisibility, boolean reservePanelVisibility) {
        mResPassengerPanel.setVisibility(resPassengerVisibility ? View.VISIBLE : View.GONE);
        mReservePanel.setVisibility(reservePanelVisibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if(!isAdded()) return;
        OtoSession session = OtoSession.getInstance();
        switch(v.getId()) {
            case R.id.route_details_btn_reserve:
                if(mRoute == null) return;
                // Logged-out users go to LoginActivity, which receives this activity's own intent
                // under the redirect key, and this activity finishes.
                if(!session.isLogged()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("eu.quatavan.LoginFragment.REDIRECT_INTENT", getActivity().getIntent());
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // The action tag is the one configureContextPanel set. RESERVE opens
                    // ReservationActivity with the route context through
                    // Base.startActivityIfLogged.
                    CtxBtnAction action = (CtxBtnAction)v.getTag(R.id.tag_conversation_ctx_btn_action);
                    Intent intent;
                    switch(action) {
                        case RESERVE:
                            intent = new Intent(getActivity(), ReservationActivity.class);
                            intent.putExtra(Base.KEY_ROUTE_CONTEXT, mRoute.getRouteContext());
                            Base.startActivityIfLogged(getActivity(), intent);
                            break;
                        case RESERVATION_DETAILS:
                            break;
                        default:
                            throw new IllegalArgumentException("CtxBtnAction == " + action.name());
                    }
                }
                break;
            case R.id.route_details_res_passenger_btn:
                // The tag is the waiting or accepted reservation that configureContextPanel stored
                // when it showed this panel. Its id opens the reservation details screen.
                ReservationDetails res = (ReservationDetails)v.getTag();
                Intent intent = new Intent(getActivity(), ReservationDetailsActivity.class);
                intent.putExtra(RideDetailsReservationFragment.KEY_RESERVATION_ID, res.idReservation);
                Base.startActivityIfLogged(getActivity(), intent);
                break;
            case R.id.route_details_header_btn_change_date:
                // Only routes with a days mask can change date. The dialog gets the mask and the
                // current trip date, and this fragment becomes its target. The request code is the
                // class value from Base.getClass16BitHashCode, so onActivityResult can recognise
                // the answer.
                if(mRoute == null || mRoute.days == null) return;
                Bundle bundle = new Bundle();
                bundle.putInt(DatePickerDialogFragment.KEY_DAYS_MASK, mRoute.days);
                bundle.putSerializable(DatePickerDialogFragment.KEY_DATE, mRoute.trip.date);
                DialogFragment dialog = new DatePickerDialogFragment();
                dialog.setTargetFragment(this, Base.getClass16BitHashCode(DatePickerDialogFragment.class));
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "date_picker");
                break;
            case R.id.route_details_option_smoking:
                // Each option icon shows its own caption through the snackbar factory, anchored to
                // the coordinator layout.
                getSnackbarFactory().makeInfo(
                        R.string.route_details_option_no_smoking_caption,
                        0).show();
                break;
            case R.id.route_details_option_ac:
                getSnackbarFactory().makeInfo(
                        R.string.route_details_option_air_condition_caption,
                        0).show();
                break;
            case R.id.route_details_option_pets_allowed:
                getSnackbarFactory().makeInfo(
                        R.string.route_details_option_allow_pets_caption,
                        0).show();
                break;
            case R.id.route_details_option_only_womens:
                getSnackbarFactory().makeInfo(
                        R.string.route_details_option_only_womens_caption,
                        0).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code is handled here, and only on RESULT_OK. A cancelled pick
        // changes nothing, and other request codes go to super.
        if(requestCode == Base.getClass16BitHashCode(DatePickerDialogFragment.class)) {
            if(resultCode == Activity.RESULT_OK) {
                Date date = (Date)data.getSerializableExtra(DatePickerDialogFragment.KEY_DATE);
                // The date is written into the arguments, or into the activity extras when there
                // are no arguments, matching where load() reads from. The reload therefore uses
                // the picked date, and the date is kept if the fragment is recreated.
                if(getArguments() != null) {
                    getArguments().putSerializable(KEY_ROUTE_DATE, date);
                } else {
                    getActivity().getIntent().putExtra(KEY_ROUTE_DATE, date);
                }
                // Reloads with the new date. onRouteLoad then replaces mRoute, refills every view
                // and refetches reservations for the new trip date.
                load();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(!isAdded()) return;
        OtoConnection connection = new OtoConnection(getActivity());
        boolean callEnabled = connection.isTelephony();
        if(!callEnabled) {
            menu.findItem(R.id.action_call).setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_show_profile:
                showUserDetails();
                return true;
            case R.id.action_call:
                if(mRoute != null) Common.call(getActivity(), mRoute.driver.idUser);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens UserDetailsActivity for the route's driver with the route's conversation context. Does
     * nothing before the route has loaded.
     */
    private void showUserDetails() {
        if(mRoute == null) return;
        Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
        intent.putExtra(UserDetailsFragment.KEY_CONVERSATION_CONTEXT, mRoute.getConversationContext());
        intent.putExtra(UserDetailsFragment.KEY_USER_ID, mRoute.driver.idUser);
        startActivity(intent);
    }
}
