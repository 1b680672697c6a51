/*
 * Runs a screen for offering a vehicle route. The driver sets a start and end point, a departure
 * time, seats and price, and optionally a carnet visibility, then publishes the route through an
 * API task. onCreateView wires the views and the time list. onActivityCreated creates the map
 * fragment, whose initialization callback loads the saved seat count, refreshes the form and
 * starts a GPS lookup for the start point. Location pickers, the term and price dialogs and login
 * all report back through onActivityResult, matched by 16-bit request codes. mRooms, mPrice,
 * mCarnet, mVisibility and the adapter's selection are shared form state; updateGui must run after
 * any of them changes.
 */
package eu.quatavan.model.routes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.widget.PopupMenu;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.ChooseLocationActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.gson.Time;
import eu.quatavan.base.Base;
import eu.quatavan.base.BasePreferences;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.maps.view.OtoLocationView;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.account.AuthLogin;
import eu.quatavan.model.conversations.TimeBaseAdapter;
import eu.quatavan.model.routes.api.DateType;
import eu.quatavan.model.routes.api.RouteAddResponse;
import eu.quatavan.model.routes.api.RouteAddUrl;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.OtoLocale;
import eu.quatavan.util.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RouteAddFragment 
    extends Fragment
    implements
    AdapterView.OnItemClickListener,
    View.OnClickListener,
    PopupMenu.OnMenuItemClickListener, 
    GoogleMapFragment.OnMapInitializedListener {
    
    private static final String TAG = RouteAddFragment.class.getCanonicalName();
    
    /**
     * A nearby carnet office replaces a raw start location only when getNearestOffice reports a
     * distance no greater than this value. A distance of exactly 300 still counts as near.
     */
    private static final int LOCATION_TIGHTENING_MAX_DISTANCE = 300;
    
    // number of default free seats in vehicle
    private static final int DEFAULT_ROOMS = 3;
    
    /**
     * Each id is a single decimal digit, so the visibility popup can encode a menu item as
     * carnetId * 10 + id, and onMenuItemClick can split it back apart. iconStr is the icon markup
     * shown on the visibility button.
     */
    public static enum Visibility {
        ALL(1, "{oto-globe} {fa-angle-down}"),
        CARNET_ONLY(2, "{oto-office} {fa-angle-down}"),
        CARNET_AND_PARTNERS(3, "{oto-office-link} {fa-angle-down}");

        private Visibility(int id, String iconStr) {
            this.id = id;
            this.iconStr = iconStr;
        }
        public final int id;
        public final String iconStr;
    }
    
    /**
     * Each view binds an edit button, a clear button and an optional GPS button. Only the start
     * point has a GPS button; the destination passes null.
     */
    private OtoLocationView mLocationFrom;
    private OtoLocationView mLocationTo;
    
    private Button mEditFrom;
    private Button mEditTo;

    private Button mGpsFrom;
    private Button mClearFrom;
    private Button mClearTo;
    
    /**
     * Text is rebuilt entirely by updateGui. Clicking it opens the seats and price dialog.
     */
    private IconTextView mRoomsPrice;
    
    // default price is set to null - price is calculated when needed
    private Float mPrice = null;
    
    // default rooms (seats) is set to -1 - rooms are set in onMapInitialized()
    private int mRooms = -1;
    
    /**
     * Hidden in onCreateView for users who are not carnet members.
     */
    private IconButton mBtnVisibility;
    
    private Button mBtnPublish;
    
    /**
     * Created once by createMap and kept on the fragment instance. A later onActivityCreated then
     * reuses it and calls onMapInitialized directly.
     */
    private GoogleMapFragment mMapFragment;
    
    // tracker waiting for a GPS fix, null when none is running
    private GPSTracker mGpsTracker;
    
    private ListView mTimeListView;
    private RouteAddTimeAdapter mListAdapter;

    // 0 - no carnet
    private int mCarnet;
    private Visibility mVisibility = Visibility.ALL;
    
    /**
     * Departure offsets in milliseconds, added to the current time when a row is shown or read.
     * For example, 2 * 60 * 60 * 1000 = 7,200,000 ms, which getTimeString shows as 2 plus the hour
     * abbreviation. The adapter appends one more row for a custom date, so these eight entries
     * produce nine rows, and the custom row is at index 8.
     */
    private static final Long[] options = new Long[] {
        0L,                 // now
        5L * 60L * 1000L,   // +5 min
        10L * 60L * 1000L,  // +10 min  
        15L * 60L * 1000L,  // +15 min
        30L * 60L * 1000L,  // +30 min
        1L * 60L * 60l * 1000L, // +1 hour
        2L * 60L * 60l * 1000L, // +2 hours
        3L * 60L * 60l * 1000L, // +3 hours
    };
    
    public RouteAddFragment() {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.route_add__fragment, container, false);

        mEditFrom = (Button) v.findViewById(R.id.route_add_place_a_text);
        mEditTo = (Button) v.findViewById(R.id.route_add_place_b_text);
        
        mGpsFrom = (Button) v.findViewById(R.id.route_add_place_a_btn_gps);
        mClearFrom = (Button) v.findViewById(R.id.route_add_place_a_btn_clear);
        mClearTo = (Button) v.findViewById(R.id.route_add_place_b_btn_clear);
        
        mRoomsPrice= (IconTextView) v.findViewById(R.id.route_add_text_rooms_price);
        mBtnVisibility = (IconButton) v.findViewById(R.id.route_add_text_visibility);
        mBtnPublish = (Button) v.findViewById(R.id.route_add_btn_publish);
        
        mTimeListView = (ListView) v.findViewById(R.id.route_add_list_term);
        // The adapter holds the selected departure row. updateGui reads it to enable publishing,
        // and publish reads it to build the request.
        mListAdapter = new RouteAddTimeAdapter(
            getActivity(), 
            mTimeListView,
            R.layout.route_add__list__item, 
            options);
        mTimeListView.setAdapter(mListAdapter);
        mTimeListView.setOnItemClickListener(this);
        
        mLocationFrom = new OtoLocationView(mEditFrom, mClearFrom, mGpsFrom);
        mLocationTo = new OtoLocationView(mEditTo, mClearTo, null);
        
        mEditFrom.setOnClickListener(this);
        // The text is set before the watcher is attached, so no callback runs while
        // mEditHoloDrawable is still null.
        mEditFrom.setText(getString(R.string.route_my_location));
        // The edit-text background is restored only while the button's text is empty. A button
        // with text gets no background.
        mEditFrom.addTextChangedListener(new TextWatcherHelper() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged: mEditFrom=" + s);
                ViewHelper.setBackground(mEditFrom, (s != null && s.length() > 0) ? null : mEditHoloDrawable);
            }
        });
        
        mEditTo.setOnClickListener(this);
        mEditTo.addTextChangedListener(new TextWatcherHelper(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged: mEditTo=" + s);
                ViewHelper.setBackground(mEditTo, (s != null && s.length() > 0) ? null : mEditHoloDrawable);
            }
            
        });
        
        mClearFrom.setOnClickListener(this);
        mClearTo.setOnClickListener(this);
        
        mGpsFrom.setOnClickListener(this);
        
        mRoomsPrice.setOnClickListener(this);
        
        mBtnVisibility.setOnClickListener(this);
        
        mBtnPublish.setOnClickListener(this);
        
        // get EditText drawable
        mEditHoloDrawable = getActivity().getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light);
                
        // hide visibility button if not carnet member
        OtoPreferences.User user = OtoSession.getInstance().getUser();
        if (!user.isCarnetMember()) {
            mBtnVisibility.setVisibility(View.GONE);
        }
        
        // set map height to 80dp in small resolution devices
        if (DisplayHelper.getScreenDimensions().y <= 800) {
            View mapContainer = v.findViewById(R.id.route_add_map_container);
            // Shrinks the map container so the form keeps room on short screens.
            ViewHelper.setViewDimensions(mapContainer, null, 80, 1);
        }
        
        return v;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // if mMapFragment == null map is created,
        // onMapInitialized() is called from outside when map is 
        // succesfully initialized, otherwise (mMapFragment != null)
        // onMapInitialized() is called from here
        if (mMapFragment == null) {
            // createMap registers this fragment as the map's initialization listener, so
            // onMapInitialized follows once the map is ready.
            createMap();
        }
        else {
            onMapInitialized(mMapFragment);
        }
    }

    /**
     * Runs once the map is usable, either from the map fragment or directly from
     * onActivityCreated. It presets destination B from the fragment arguments when that string is
     * non-empty. It fills mRooms from the user's preferences under KEY_ROOMS, defaulting to 3,
     * then refreshes the form. Finally it simulates a tap on the GPS button, so each
     * initialization tries to put the start pin at the current location.
     */
    @Override
    public void onMapInitialized(GoogleMapFragment fragment) {
        
        // set location if passed in Bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            String locationTo = bundle.getString("eu.quatavan.RouteAddActivity.BUNDLE_KEY_LOCATION_TO");

            if (locationTo != null && locationTo.length() > 0) {
                mMapFragment.setPinB(locationTo);
            }
        }
        
        BasePreferences pref = OtoPreferences.getInstance().getCurrentUserPreferences();
        if (mRooms == -1) {
            mRooms = pref.getInt(KEY_ROOMS, DEFAULT_ROOMS);
        }
        
        // disable zoom control
        mMapFragment.getMap()
            .getUiSettings()
            .setZoomControlsEnabled(false);
        
        // update gui for defaults
        updateGui(false);
        
        // start hit gps button and start getting location (tap pin to the gps location)
        onClick(mGpsFrom);
    }
    
    @Override
    public void onDestroy() {
        // Stops a tracker still waiting for a fix, so its callback cannot place a pin after the
        // fragment is destroyed.
        if (mGpsTracker != null) {
            mGpsTracker.stopService();
            mGpsTracker = null;
        }
        super.onDestroy();
    }
    
    private void createMap() {
        // create mapFragment, mapFragment shows map for route creation,
        // e.g. GPS button
        
        mMapFragment = new GoogleMapFragment();

        FragmentManager fm = getFragmentManager();
        // commit() only schedules the transaction, so the listeners set below are registered
        // before the map fragment runs its own lifecycle.
        fm.beginTransaction().add(R.id.route_add_map_container, mMapFragment).commit();

        mMapFragment.setLocationViewA(mLocationFrom);
        mMapFragment.setLocationViewB(mLocationTo);

        // A newly loaded route changes the distance. Forcing a recalculation replaces any previous
        // price with the route's average price for the current seat count.
        mMapFragment.setOnPolylineLoaded(new GoogleMapFragment.OnPolylineLoaded() {
            @Override
            public void onPolylineLoaded() {
                updateGui(true);
            }
        });
        
        // wait for map initialization first
        mMapFragment.setOnInitializedListener(this);
        
        // The place listeners store each chosen point as a tag on its edit button. The seats and
        // price click checks those tags before opening the dialog.
        mMapFragment.setPlaceListenerA(mOnPlaceSetA);
        mMapFragment.setPlaceListenerB(mOnPlaceSetB);
        
        mMapFragment.setShowProgressDialog(false);
    }

	@Override
	public void onClick(View v) {
		// Dispatches on view id. onMapInitialized also calls this directly with mGpsFrom to start
		// the GPS lookup.
		switch (v.getId()) {
        case R.id.route_add_place_a_text:
            Intent i = new Intent(getActivity(), ChooseLocationActivity.class);
            // The request code is the button's id reduced to 16 bits, since a support
            // Fragment only accepts request codes in the lower 16 bits. onActivityResult
            // recomputes the same value to tell the two location pickers apart, so the match
            // also holds for a recreated button.
            startActivityForResult(i, Base.get16BitHashCode(mEditFrom.getId()));
            break;
        case R.id.route_add_place_b_text:
            i = new Intent(getActivity(), ChooseLocationActivity.class);
            // Uses the same 16-bit reduction of the destination button's id, so onActivityResult
            // routes this result to pin B.
            startActivityForResult(i, Base.get16BitHashCode(mEditTo.getId()));
            break;
        case R.id.route_add_place_a_btn_clear:
            mMapFragment.removePinA();
            updateGui(false);
            break;
        case R.id.route_add_place_b_btn_clear:
            mMapFragment.removePinB();
            updateGui(false);
            break;
        case R.id.route_add_place_a_btn_gps:
            // A previously cached fix is used at once through setLocation. Without one, a
            // single-shot tracker is started.
            LatLng location = GPSTracker.getLastLocation();

            // fetched for the first time (location == null), start GPSTracker service and
            // wait until position changes, else set location immediately
            if (location == null) {
                // unified helper for getting one gps coords, the receiver has to 
                // stop the service when location was successfully retrieved
                if (mGpsTracker != null) {
                    // Only one tracker runs at a time. A pending one is stopped before it is
                    // replaced.
                    mGpsTracker.stopService();
                }
                mGpsTracker = new GPSTracker(getActivity()) {
                    @Override
                    public void onLocationChanged(LatLng location) {
                        stopService(); // get only one location update
                        // The identity check keeps a stale tracker from clearing the field after a
                        // newer tracker has replaced it.
                        if (mGpsTracker == this) {
                            mGpsTracker = null;
                        }
                        
                        // use nearby office instead of the raw location, if any
                        AuthLogin.CarnetOffice office = getOfficeNearLocation(location);
                        if (office != null) {
                            mMapFragment.setPinA(office.point, office.address);
                        } else {
                            mMapFragment.setPinA(location);
                        }
                    }
                };
                // Shows progress on the tapped GPS button while the service waits for the first
                // fix.
                mGpsTracker.showProgressBarFor(v)
                .startService();
            }
            else {
                // retrieved earlier, use it immediately
                setLocation(location);
            }
            break;
        case R.id.route_add_text_rooms_price:
            
            // if route is null don't show dialog because it will show
            // wrong initial price
            if(mMapFragment.getPolyline() == null ||
               mEditFrom.getTag(R.string.tag_edit_point) == null ||
               mEditTo.getTag(R.string.tag_edit_point) == null) {
                
                Toast.makeText(getActivity(), getText(R.string.route_add_popup_warning), Toast.LENGTH_LONG).show();
                break;
            }
            
            // create and initialize PriceRoomsDialogFragment and pass
            // routes, rooms (seats) and price
            PriceRoomsDialogFragment dFragment = new PriceRoomsDialogFragment();
            Bundle args = new Bundle();
            
            args.putSerializable(PriceRoomsDialogFragment.KEY_OTOROUTE, mMapFragment.getRoute());
            args.putInt(PriceRoomsDialogFragment.KEY_ROOMS, mRooms);
            // The price is rounded up for the dialog, so 12.3 becomes 13. A negotiable price of -1
            // stays -1, and the negotiable flag is set from it.
            args.putInt(PriceRoomsDialogFragment.KEY_PRICE, (int) Math.ceil(mPrice));
            args.putBoolean(PriceRoomsDialogFragment.KEY_NEGOTIABLE, mPrice == -1);
            dFragment.setArguments(args);
            
            // The class-based request code lets onActivityResult recognize the dialog's result
            // through the target fragment.
            dFragment.setTargetFragment(this, Base.getClass16BitHashCode(PriceRoomsDialogFragment.class));
            dFragment.show(getFragmentManager(), "rooms_and_price");
            break;
        case R.id.route_add_text_visibility:
            
            // this button is visible only when user is carnet member
            OtoPreferences.User user = OtoSession.getInstance().getUser();
        
            if (user.isCarnetMember()) {
                // popup menu: Public / Carnet / Carnet+Partners
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                
                // add public option
                popup.getMenu().add(0, Visibility.ALL.id, 0, getString(R.string.route_add_visibility_public));
                
                // add options for each carnet membership
                Iterator<Map.Entry<Integer, AuthLogin.CarnetMembership>> iter = user.memberships.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, AuthLogin.CarnetMembership> entry = iter.next();
                    AuthLogin.CarnetMembership cm = entry.getValue();
                    int optionId = cm.idCarnet * 10;
                    
                    // add carnet+partners if any
                    if (cm.hasParners()) {
                        popup.getMenu().add(0, Visibility.CARNET_AND_PARTNERS.id + optionId, 0, 
                                getString(R.string.route_add_visibility_carnet_and_parners, cm.name));
                    }
                    
                    // any case add carnet-only
                    popup.getMenu().add(0, Visibility.CARNET_ONLY.id + optionId, 0, 
                            getString(R.string.route_add_visibility_carnet, cm.name));
                }
                
                // handle click listener in this fragment - see onMenuItemClick()
                popup.setOnMenuItemClickListener(this);
                popup.show();
            }
            break;
        case R.id.route_add_btn_publish:
            publish();
            break;
		}
	}
	

    /**
     * Each block is a separate if, so one result can match only if two request codes collide.
     * super is called last in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // set place tu EditText - named Place A
        if (requestCode ==  Base.get16BitHashCode(mEditFrom.getId()) && resultCode == Activity.RESULT_OK) {
            String location = data.getStringExtra("eu.quatavan.ChooseLocationFragment.BUNDLE_KEY_LOCATION");
            mMapFragment.setPinA(location);
        }
        
        // set place tu EditText - named Place B
        if (requestCode ==  Base.get16BitHashCode(mEditTo.getId()) && resultCode == Activity.RESULT_OK) {
            String location = data.getStringExtra("eu.quatavan.ChooseLocationFragment.BUNDLE_KEY_LOCATION");
            mMapFragment.setPinB(location);
        }
        
        // on date/term picked
        if (requestCode == Base.getClass16BitHashCode(TermPickerDialogFragment.class) 
                && resultCode == Activity.RESULT_OK) {
            // A missing type extra defaults to 0 and is handled as a single date. A missing days
            // extra becomes -1, which setCustomDate rejects with IllegalArgumentException.
            int type = data.getIntExtra(TermPickerDialogFragment.KEY_TYPE_INT, 0);
            switch (type) {
            case DATE_PICK_DATE:
                Date date = (Date) data.getSerializableExtra(TermPickerDialogFragment.KEY_DATE_DATE);
                mListAdapter.setCustomDate(date, null, DateType.SET);
                break;
            case DAYS_PICK_TIME:
                Date time = (Date) data.getSerializableExtra(TermPickerDialogFragment.KEY_TIME_DATE);
                int days = data.getIntExtra(TermPickerDialogFragment.KEY_DAYS_INT, -1);
                mListAdapter.setCustomDate(time, days, DateType.PERIODIC);
                break;
            }
            // Refreshes the publish button, because setCustomDate may have cleared the selection
            // after rejecting the input.
            updateGui(false);
        }
        
        // on rooms and price picked
        if (requestCode == Base.getClass16BitHashCode(PriceRoomsDialogFragment.class) 
                && resultCode == Activity.RESULT_OK) {
            // get price and free seats from dialog fragment
            mRooms = data.getIntExtra(PriceRoomsDialogFragment.KEY_ROOMS, -1);
            mPrice = (float) data.getIntExtra(PriceRoomsDialogFragment.KEY_PRICE, -1);
            updateGui(false);
        }
        
        // on logged in success successfully -> call publish()
        if (requestCode == Base.getClass16BitHashCode(LoginActivity.class)
                && resultCode == Activity.RESULT_OK) {
            // Resumes the publish that was interrupted to let the user log in.
            publish();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returns nearest carnet's office if its location is near the location
     * @param location Location to check
     * @return Returns carnet's office or null if location is not set or office is at more than 300 meters far.
     */
    private AuthLogin.CarnetOffice getOfficeNearLocation(LatLng location) {
        if (location == null) {
            return null;
        }
        else {
            // check location - if close to user's office use it instead
            AuthLogin.CarnetOffice office = null;
            if (OtoSession.getInstance().isLogged()) {
                OtoPreferences.User user = OtoSession.getInstance().getUser();
                Pair<Float, AuthLogin.CarnetOffice> nearestOffice = user.getNearestOffice(location);
                if (nearestOffice != null && nearestOffice.first <= LOCATION_TIGHTENING_MAX_DISTANCE) {
                    office = nearestOffice.second;
                }
            }
            return office;
        }
    }
    
    /**
     * Finds nearest Carnet's office and sets it as a start of combined route.
     * @param location
     */
    public void setLocation(LatLng location) {
        
        if (location != null) {
            // if not logged in don't perform location tightening
            // else check if location is not on the other hand of the world
            AuthLogin.CarnetOffice office = null;
            if (OtoSession.getInstance().isLogged()) {
                OtoPreferences.User user = OtoSession.getInstance().getUser();
                Pair<Float, AuthLogin.CarnetOffice> nearestOffice = user.getNearestOffice(location);
                if (nearestOffice != null && nearestOffice.first <= LOCATION_TIGHTENING_MAX_DISTANCE) {
                    office = nearestOffice.second;
                }
            }
            
            if (office != null) { // location is close to car net's office -> tighten location to that office
                mMapFragment.setPinA(office.point, office.address);
            }
            else { // location is not near office
                mMapFragment.setPinA(location);
            }
        }
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == Visibility.ALL.id) {
            // public visibility chosen
            mVisibility = Visibility.ALL;
            mCarnet = 0;
        } 
        else if (item.getItemId() > 0) {
            // carnet visibility chosen: last digit is the visibility id, the rest is the carnet id

            if (item.getItemId() % 10 == Visibility.CARNET_ONLY.id) {
                mVisibility = Visibility.CARNET_ONLY;
                mCarnet = item.getItemId() / 10;
            } 
            else if (item.getItemId() % 10 == Visibility.CARNET_AND_PARTNERS.id) {
                mVisibility = Visibility.CARNET_AND_PARTNERS;
                mCarnet = item.getItemId() / 10;
            }
        }
        
        mBtnVisibility.setText(mVisibility.iconStr);
        return true;
    }
    
    private Drawable mEditHoloDrawable;
    
    /**
     * Update rooms (free seats) and price. This method also could update 
     * validity of route and applies errors and colors on form.
     * This should be called every time after mRooms, mPrice is changed.
     * @param forceCalculatePrice
     */
    private void updateGui(boolean forceCalculatePrice) {
        // create rooms and price text
        String rooms = String.valueOf(mRooms);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        
        ssb.append(rooms);
        ssb.setSpan(
                new StyleSpan(Typeface.BOLD), 
                ssb.length() - rooms.length(), 
                ssb.length(), 
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(
                new RelativeSizeSpan(1.4f), 
                ssb.length() - rooms.length(), 
                ssb.length(), 
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        ssb.append(" ");
        ssb.append(getResources().getQuantityString(R.plurals.free_seats, mRooms));
        
        if (mMapFragment.getRoute().isRouteSet()) {
            // route is set - content price is recalculated    
            if (mPrice == null || forceCalculatePrice) {
                mPrice = mMapFragment.getRoute().getAvgPrice(mRooms);
            }
            // -1 is shown as the negotiable shortcut string instead of a formatted amount.
            String price = mPrice == -1 ? getString(R.string.route_add_price_negotiable_shortcut) : OtoLocale.priceFormat(mPrice);
            
            ssb.append(", ");
            ssb.append(price);
            ssb.setSpan(
                    new StyleSpan(Typeface.BOLD), 
                    ssb.length() - price.length(), 
                    ssb.length(), 
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ssb.setSpan(
                    new RelativeSizeSpan(1.4f), 
                    ssb.length() - price.length(), 
                    ssb.length(), 
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            
            ssb.append("/os.");
        }
        
        ssb.append(" ");
        ssb.append("{fa-angle-down}");
        ssb.setSpan(
                new RelativeSizeSpan(1.4f), 
                ssb.length() - "{fa-angle-down}".length(),
                ssb.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        
        mRoomsPrice.setText(ssb);

        // enable/disable publish button
        boolean hasErrors = false;
        boolean isRouteSet = mMapFragment.getPolyline() != null;
        boolean isTimeSelected = mListAdapter.getSelected() != -1;
        
        mBtnPublish.setEnabled(isRouteSet && isTimeSelected && !hasErrors);
        
    }
    
    /**
     * on item in list selected:
     * - if now/N mins selected, set 'now' style
     * - if custom date selected, show date picker
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // if custom date is choose, it is the last list item -> show datepicker
        if (position == mListAdapter.getCount() - 1) {
            Bundle args = new Bundle();
            
            if (mListAdapter.getSelected() != -1) {
                switch(mListAdapter.getSelectedDateType()) {
                case SET:
                    // Type 0 and 1 match DATE_PICK_DATE and DAYS_PICK_TIME, which onActivityResult
                    // uses to read the picker's answer.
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
            
            TermPickerDialogFragment fragment = new TermPickerDialogFragment();
            fragment.setTargetFragment(this, Base.getClass16BitHashCode(TermPickerDialogFragment.class));
            fragment.setArguments(args);
            
            fragment.show(getFragmentManager(), "term_picker");
        }
        else {
            mListAdapter.setSelected(position);
            updateGui(false);
        }
    }
    
    GoogleMapFragment.OnPlaceSetListener mOnPlaceSetA = new GoogleMapFragment.OnPlaceSetListener() {

        @Override
        public void onPlaceSet(LatLng position, String location) {
            // The stored LatLng is what the seats and price click checks to confirm the start
            // point exists. A zero color makes the background fully transparent.
            mEditFrom.setTag(R.string.tag_edit_point, position);
            mEditFrom.setBackgroundColor(0);
        }
    };

    GoogleMapFragment.OnPlaceSetListener mOnPlaceSetB = new GoogleMapFragment.OnPlaceSetListener() {

        @Override
        public void onPlaceSet(LatLng position, String location) {
            mEditTo.setTag(R.string.tag_edit_point, position);
            mEditTo.setBackgroundColor(0);
            
        }
    };

    /**
     * A logged-out user is sent to LoginActivity, and onActivityResult calls this method again
     * after a successful login. The request carries vehicle type, route, seats and price, plus
     * either one date or periodic days with a time. Carnet and visibility are added only when
     * mCarnet is non-zero. On a valid response the hosting activity is closed; otherwise the
     * errors are shown.
     */
    private void publish() {
        // if not logged in, ask user to log in; publishing resumes after login
        if (!OtoSession.getInstance().isLogged()) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, Base.getClass16BitHashCode(LoginActivity.class));
            return;
        }
  
        RouteAddUrl.Builder builder = new RouteAddUrl.Builder()
        .setType(Type.VEHICLE)
        .setRoute(mMapFragment.getRoute())
        .setRoomsPrice(mRooms, mPrice);
        
        // set either a single date or periodic days with time
        if (mListAdapter.getSelectedDateType() == DateType.SET) {
            builder.setDate(mListAdapter.getSelectedDate());
        }
        else if (mListAdapter.getSelectedDateType() == DateType.PERIODIC) {
            // For periodic rides only the time part of the stored date is sent, together with the
            // days value and a duration of 0.
            Time t = new Time(mListAdapter.getSelectedDate().getTime());
            builder.setDays(mListAdapter.getSelectedDays(), t);
            builder.setDuration(0);
        }
        
        // if carnet specified, set up carnet and visibility
        if (mCarnet != 0) {
            builder.setCarnet(mCarnet, mVisibility);
        }
        
        OtoApiTask<RouteAddResponse> task = OtoApiTask.factory(
                RouteAddResponse.class, 
                new OtoApiTask.OnApiResponseExListener<RouteAddResponse>() {
                    @Override
                    public void onApiResponse(RouteAddResponse result, OtoApiException exception) {
                        boolean isValid = BaseApiResponse.isValid(result, exception);
                        if (!isValid) {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        if (isValid) {
                            // route was successfully published, close the activity
                            Toast.makeText(getActivity(), R.string.route_add_success, Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    }});
                
        task.showLoaderForContext(getActivity()).execute(builder.build());
    }
    
    /**
     * No-op TextWatcher, so the anonymous watchers above override only onTextChanged.
     */
    public static class TextWatcherHelper implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    
    /**
     * Lists the preset offsets plus one final custom-date row. mSelected is -1 when no row is
     * chosen; otherwise it is a row index. The custom row shows the date set through
     * setCustomDate, and preset rows always compute their times from the current clock.
     */
    private static class RouteAddTimeAdapter extends TimeBaseAdapter {

        private static final int COLOR_SELECTED = 0xFFBDC3C7;
        private static final int COLOR_DEFAULT = 0xFFECF0F1;
        private LayoutInflater mInflater;
        private int mLayoutResource;
        private List<Long> mOptions;
        private int mSelected = -1;

        /* date or time current can be set */

        private Date mCustomDate;
        private DateType mCustomDateType;
        private Integer mCustomDays;
        
        public RouteAddTimeAdapter(Context context, ListView list, int textViewResourceId, Long[] objects) {
            super(context, list);
            mOptions = Arrays.asList(objects);
            mLayoutResource = textViewResourceId;
            mInflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView when given. Every view's text and background are reset, so a recycled
         * row never keeps the previous row's selection color.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            if (convertView == null) {
                view = mInflater.inflate(mLayoutResource, parent, false);
            }
            else {
                view = convertView;
            }

            TextView caption = (TextView) view.findViewById(R.id.route_add_time_item_caption);
            TextView timeString = (TextView) view.findViewById(R.id.route_add_time_item_time_string);
            TextView time = (TextView) view.findViewById(R.id.route_add_time_item_time);

            caption.setText(getCaption(position));
            time.setText(getTime(position));
            timeString.setText(getTimeString(position));
            
            view.setBackgroundColor(position == mSelected ? COLOR_SELECTED : COLOR_DEFAULT);

            return view;
        }

        private CharSequence getCaption(int position) {
            return position == 0 ? 
                    getContext().getString(R.string.route_add_list_option_depart_now) :
                    position == getCount() - 1 ?
                            getContext().getString(R.string.route_add_list_option_depart_custom) :
                            getContext().getString(R.string.route_add_list_option_depart);
        }
        
        /**
         * Preset rows show "now" for 0, whole hours from 3,600,000 ms upward, and whole minutes
         * otherwise. For example, 600,000 / 60,000 gives 10 minutes and 7,200,000 / 3,600,000
         * gives 2 hours. The custom row is handled first because mOptions has no element at its
         * index.
         */
        private CharSequence getTimeString(int position) {
            if (position == getCount() - 1) {
                // custom date option
                if (mCustomDateType == null) {
                    return null;
                }
                switch (mCustomDateType) {
                case SET:
                    return DateUtils.getRelativeDateString(mCustomDate, false);
                case PERIODIC:
                    return OtoLocale.daysToString(mCustomDays);
                default:
                    return DateUtils.getRelativeDateString(mCustomDate, false);
                }
            }
            else {
                // one-koef-point option
                Long t = getItem(position);
                return t == 0 ?             // now?
                        getContext().getString(R.string.route_add_list_option_now) :
                        t >= 3600000 ?         // hours?
                                Long.valueOf(t / 3600000) + " " + 
                                getContext().getString(R.string.hour_abbreviation) :
                                Long.valueOf(t / 60000) + " " +
                                getContext().getString(R.string.minute_abbreviation);
            }
        }
        
        /**
         * Preset rows show the clock time of now plus the offset, so at 14:52 the +15 min row
         * reads 15:07. The custom row shows the stored date's HH:mm, or null until one is set.
         */
        private CharSequence getTime(int position) {
            
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String s;

            if (position == getCount() - 1) {
                //Custom date option
                if (mCustomDateType == null){
                    return null;
                }
                switch (mCustomDateType) {
                case SET:
                    s = formatter.format(mCustomDate);
                    break;
                case PERIODIC:
                    s = formatter.format(mCustomDate);
                    break;
                default:
                    s = formatter.format(mCustomDate);
                }
            }
            else {
                //One-koef option
                Long t = (Long)getItem(position);
                s = formatter.format(new Date(System.currentTimeMillis() + t.longValue()));
            }
            return s;
        }

        /**
         * SET compares against the current time with seconds and milliseconds zeroed, so a date
         * inside the current minute is accepted. If it is 14:52:30 and 14:52:00 is picked, that
         * date is not before 14:52:00. A rejected date clears the selection but keeps the previous
         * custom values. PERIODIC throws when days is null or outside 0 to 127, and shows a
         * message and clears the selection when days is 0.
         */
        public void setCustomDate(Date date, Integer days, DateType type) {

            switch (type) {
            case SET:
                Calendar now = GregorianCalendar.getInstance();
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                
                //Date can't be in past!
                if (date.before(now.getTime())) {
                    Toast.makeText(getContext(), R.string.route_add_date_cannot_be_in_past, Toast.LENGTH_SHORT).show();
                    setSelected(-1);
                    break;
                }
                mCustomDateType = DateType.SET;
                mCustomDate = date;
                setSelected(getCount() - 1);
                this.notifyDataSetChanged();
                break;

            case PERIODIC:
                if (days == null || days < 0 || days > 127) {
                    throw new IllegalArgumentException("days not set or out of range");
                }
                //At least one day must be selected
                if (days == 0) {
                    Toast.makeText(getContext(), R.string.route_add_must_choose_at_least_one_day, Toast.LENGTH_SHORT).show();
                    setSelected(-1);
                    break;
                }
                
                mCustomDateType = DateType.PERIODIC;
                mCustomDate = date;
                mCustomDays = days;
                setSelected(getCount() - 1);
                this.notifyDataSetChanged();
                break;
            }

        }

        /**
         * Preset rows always count as SET. Null means nothing is selected.
         */
        public DateType getSelectedDateType() {
            return mSelected == -1 ? null : (mSelected == getCount() - 1 ? mCustomDateType : DateType.SET);
        }

        /**
         * A preset row's date is computed at each call. Choosing +5 min and publishing later
         * therefore sends five minutes after the publish time.
         */
        public Date getSelectedDate() {
            return mSelected == -1 ? null : (mSelected == getCount() - 1 ? mCustomDate : new Date(System.currentTimeMillis() + mOptions.get(mSelected)));
        }

        /**
         * Unboxes mCustomDays only for PERIODIC, where setCustomDate has already stored a value
         * from 1 to 127.
         */
        public int getSelectedDays() {
            return getSelectedDateType() == DateType.PERIODIC ? mCustomDays : 0;
        }

        public void setSelected(int position) {
            mSelected = position;
            this.notifyDataSetChanged();
        }

        public int getSelected() {
            return mSelected;
        }

        /**
         * One row for each preset offset plus the custom-date row, so the last index is always the
         * custom row.
         */
        @Override
        public int getCount() {
            return mOptions.size() + 1; // plus 1 because of 'Depart on custom
                                        // date' item
        }

        @Override
        public Long getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
}

    /**
     * Preference key for the stored seat count. This fragment only reads it, in onMapInitialized.
     */
    private static final String KEY_ROOMS = RouteAddFragment.class.getCanonicalName() + ".KEY_ROOMS";

    /**
     * Values of TermPickerDialogFragment.KEY_TYPE_INT: onItemClick writes them and
     * onActivityResult reads them back.
     */
    private static final int DATE_PICK_DATE = 0;
    private static final int DAYS_PICK_TIME = 1;
	
}
