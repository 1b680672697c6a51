/*
 * Shows a route search screen with two location fields (A and B) above a map, followed by a paged
 * list of routes that match the route drawn on the map. Pins are set in several ways: from a
 * location chooser activity, from GPS, or from a destination passed in the fragment arguments. A
 * fresh GPS fix is moved onto a nearby carnet office when one is close enough. The map fragment
 * reports back through listeners, and each time it loads a polyline, updateGui empties the list
 * and restarts paging. The endless adapter then queries the API in pages of 10, using the map's
 * route and a running offset. The list adapters are created in onMapInitialized, and updateGui and
 * onItemClick work on them from then on.
 */
package eu.quatavan.model.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ListAdapter;
import android.widget.TextView;
import eu.quatavan.widget.UrlImageView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.gms.maps.model.LatLng;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.ChooseLocationActivity;
import eu.quatavan.R;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseEndlessAdapter;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.maps.view.OtoLocationView;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.account.AuthLogin;
import eu.quatavan.model.routes.CarnetUpcomingRoutesFragment;
import eu.quatavan.model.routes.RouteAddFragment;
import eu.quatavan.model.routes.RouteDetailsFragment;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.search.api.SearchRoutes;
import eu.quatavan.model.search.api.SearchUrl;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.ViewHelper;

/**
 * Acts as click listener for the header buttons, as the map's initialization listener and as the
 * item click listener for the result list.
 */
public class SearchListFragment extends BaseListFragment
    implements View.OnClickListener, GoogleMapFragment.OnMapInitializedListener, AdapterView.OnItemClickListener {
  private final static String TAG = CarnetUpcomingRoutesFragment.class.getCanonicalName();

  /**
   * Compared with the distance that getNearestOffice returns, in whatever unit that method uses.
   */
  private static final int LOCATION_TIGHTENING_MAX_DISTANCE = 300;

  /**
   * Kept when the view is recreated, so onActivityCreated can reuse the existing map instead of
   * adding a second one.
   */
  private GoogleMapFragment mMapFragment;
  private OtoLocationView mLocationFrom;
  private OtoLocationView mLocationTo;
  private Button mEditFrom;
  private Button mEditTo;
  private Button mClearFrom;
  private Button mClearTo;
  private Button mGpsFrom;
  private Button mGpsTo;
  /**
   * Header row holding both location fields and the monitor button; it is placed as the first row
   * of the list, not in the fragment layout.
   */
  private View mControls;

  private SearchListAdapter mAdapter;
  private SearchListEndlessAdapter mEndlessAdapter;
  private Button mBtnMonitor;
  /**
   * Background restored on a location button whenever its text becomes empty.
   */
  private Drawable mEditHoloDrawable;

  @SuppressLint("InflateParams")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.search_list__fragment, container, false);
    // Inflated without a parent because the MergeAdapter, not this layout, attaches it to the
    // list.
    mControls = inflater.inflate(R.layout.search_list__item_controls, null, false);
    mEditFrom  = (Button) mControls.findViewById(R.id.search_list_place_a_text);
    mEditTo    = (Button) mControls.findViewById(R.id.search_list_place_b_text);
    mGpsFrom   = (Button) mControls.findViewById(R.id.search_list_place_a_btn_gps);
    mGpsTo     = (Button) mControls.findViewById(R.id.search_list_place_b_btn_gps);
    mClearFrom = (Button) mControls.findViewById(R.id.search_list_place_a_btn_clear);
    mClearTo   = (Button) mControls.findViewById(R.id.search_list_place_b_btn_clear);
    mBtnMonitor = (Button) mControls.findViewById(R.id.search_list_btn_monitor);
    // Each OtoLocationView groups one point's text, clear and GPS buttons so the map fragment can
    // update them together.
    mLocationFrom = new OtoLocationView(mEditFrom, mClearFrom, mGpsFrom);
    mLocationTo   = new OtoLocationView(mEditTo, mClearTo, mGpsTo);

    mEditFrom.setOnClickListener(this);
    // The text is set before the watcher below is registered, so this initial value does not
    // trigger it.
    mEditFrom.setText(getString(R.string.route_my_location));
    mEditFrom.addTextChangedListener(new RouteAddFragment.TextWatcherHelper() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(TAG, "onTextChanged: mEditFrom=" + s);
        // Non-empty text removes the background, and empty text brings back the holo underline;
        // for example, clearing the field gives length 0 and restores mEditHoloDrawable.
        ViewHelper.setBackground(mEditFrom, s!=null && s.length()>0 ?
            null : mEditHoloDrawable);
      }
    });

    mEditTo.setOnClickListener(this);
    mEditTo.addTextChangedListener(new RouteAddFragment.TextWatcherHelper() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(TAG, "onTextChanged: mEditTo=" + s);
        ViewHelper.setBackground(mEditTo, s!=null && s.length()>0  ?
            null : mEditHoloDrawable);
      }
    });

    mClearFrom.setOnClickListener(this);
    mClearTo.setOnClickListener(this);

    mGpsFrom.setOnClickListener(this);
    mGpsTo.setOnClickListener(this);
    // Loaded after the watchers are registered; they read this field only when they run, so it
    // must be set before any later text change.
    mEditHoloDrawable = getActivity().getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light);
    // BUTTON MONITOR
    final SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.search_monitor_btn_caption));
    ssb.append('\n');
    String subtext = getString(R.string.search_monitor_btn_caption_subtext);
    ssb.append(subtext);
    // The span covers only the subtext after the newline; for a caption of 6 characters and a
    // subtext of 10, the length is 17 and characters 7 to 17 are drawn at 70% size.
    ssb.setSpan(new RelativeSizeSpan(.7f), ssb.length()-subtext.length(), ssb.length(),
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    mBtnMonitor.setText(ssb);
    final IconDrawable ic = new IconDrawable(getActivity(), Iconify.IconValue.fa_crosshairs).sizeDp(25).colorRes(R.color.white);
    mBtnMonitor.setCompoundDrawablesWithIntrinsicBounds(ic, null, null, null);
    mBtnMonitor.setCompoundDrawablePadding(DisplayHelper.dip(5));
    // Modify map size
    if(DisplayHelper.getScreenDimensions().y <= 800) {
      final View mapContainer = v.findViewById(R.id.search_list_map_container);
      ViewHelper.setViewDimensions(mapContainer, null, 80, 1);
    }
    return v;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // On first creation the map fragment is added. If the fragment already exists, the new
    // location views are rebound and initialization runs directly instead of waiting for a
    // callback.
    if(mMapFragment == null) {
      createMap();
    } else {
      mMapFragment.setLocationViewA(mLocationFrom);
      mMapFragment.setLocationViewB(mLocationTo);
      onMapInitialized(mMapFragment);
    }
  }

  /**
   * Runs once the map is ready, or directly from onActivityCreated. It applies the destination
   * argument, builds the adapters and then acts as if the GPS button of field A had been pressed.
   */
  @Override public void onMapInitialized(GoogleMapFragment fragment) {
    // Set the initial destination into the fields ;)
    Bundle b = getArguments();
    if(b != null) {
      String locationTo = b.getString("eu.quatavan.RouteAddActivity.BUNDLE_KEY_LOCATION_TO");
      if(locationTo != null && locationTo.length()>0) {
        // Only a non-empty destination string is pinned as point B.
        mMapFragment.setPinB(locationTo);
      }
    }
    // remove Map zoom controls
    mMapFragment.getMap().getUiSettings().setZoomControlsEnabled(false);
    // Resource 0 is unused because getView inflates its own row layout.
    mAdapter = new SearchListAdapter(getActivity(), 0);
    // Appending is not continuous; it starts again only through restartAppending from updateGui or
    // after a page arrives with more rows left.
    mEndlessAdapter = new SearchListEndlessAdapter(mAdapter, false);
    final MergeAdapter megeAdapter = new MergeAdapter();
    // The controls view becomes list position 0, which is why onItemClick shifts positions by one.
    megeAdapter.addView(mControls);
    megeAdapter.addAdapter(mEndlessAdapter);
    setListAdapter(megeAdapter);
    getListView().setOnItemClickListener(this);
    updateGui();
    // try to center map to the user carnet first
    onClick(mGpsFrom);
  }

  /**
   * Returns an office only when a location is given, a user is logged in and the nearest office is
   * within the limit. For example, a nearest office at 250 is returned and one at 320 gives null.
   */
  private AuthLogin.CarnetOffice getOfficeNearLocation(LatLng location) {
    if(location == null)
      return null;
    if(!OtoSession.getInstance().isLogged())
      return null;
    final OtoPreferences.User user = OtoSession.getInstance().getUser();
    final Pair<Float, AuthLogin.CarnetOffice> nearestOffice = user.getNearestOffice(location);
    if(nearestOffice != null && nearestOffice.first <= LOCATION_TIGHTENING_MAX_DISTANCE)
      return nearestOffice.second;
    else
      return null;
  }

  /**
   * Stores the picked position as a tag on field A under tag_edit_point and makes its background
   * transparent.
   */
  GoogleMapFragment.OnPlaceSetListener mOnPlaceSetA = new GoogleMapFragment.OnPlaceSetListener() {
    @Override
    public void onPlaceSet(LatLng position, String location) {
      mEditFrom.setTag(R.string.tag_edit_point, position);
      mEditFrom.setBackgroundColor(Color.TRANSPARENT);
    }
  };

  GoogleMapFragment.OnPlaceSetListener mOnPlaceSetB = new GoogleMapFragment.OnPlaceSetListener() {
    @Override
    public void onPlaceSet(LatLng position, String location) {
      mEditTo.setTag(R.string.tag_edit_point, position);
      mEditTo.setBackgroundColor(Color.TRANSPARENT);
    }
  };

  /**
   * The transaction commit is asynchronous, so every listener is attached right after it. Each
   * loaded polyline calls updateGui, which reloads the result list.
   */
  private void createMap() {
    mMapFragment = new GoogleMapFragment();
    getFragmentManager().beginTransaction()
      .add(R.id.search_list_map_container, mMapFragment)
      .commit();
    mMapFragment.setLocationViewA(mLocationFrom);
    mMapFragment.setLocationViewB(mLocationTo);
    mMapFragment.setOnPolylineLoaded(new GoogleMapFragment.OnPolylineLoaded() {
      @Override public void onPolylineLoaded() {
        updateGui();
      }
    });
    mMapFragment.setOnInitializedListener(this);
    mMapFragment.setPlaceListenerA(mOnPlaceSetA);
    mMapFragment.setPlaceListenerB(mOnPlaceSetB);
    mMapFragment.setShowProgressDialog(false);
  }

  @Override
  public void onClick(View v) {
    // Handles clicks from the six header controls by view id.
    switch (v.getId()) {
    // choose location A: launch location dialog by clicking on field A
    case R.id.search_list_place_a_text: {
      Intent i = new Intent(getActivity(), ChooseLocationActivity.class);
      // The request code is derived from the button's id. onActivityResult recomputes it the
      // same way, so both must keep using the same id.
      startActivityForResult(i, Base.get16BitHashCode(mEditFrom.getId()));
      break;
    }
    // clear A location clicking on X from field A
    case R.id.search_list_place_a_btn_clear:
      // updateGui empties the list; it refills only if the map still reports a polyline after the
      // pin is removed.
      mMapFragment.removePinA();
      updateGui();
      break;
    // choose location A: set user current GPS location to field A
    case R.id.search_list_place_a_btn_gps: {
      // A cached fix is pinned as it is; only a fix delivered by a new tracker is checked against
      // nearby carnet offices.
      final LatLng location = GPSTracker.getLastLocation();
      if (location == null) {
        new GPSTracker(getActivity()) {
          @Override public void onLocationChanged(LatLng location) {
            // Stopped on the first fix, so a single location is taken per click.
            this.stopService();
            // Check if near a carnet office (within LOCATION_TIGHTENING_MAX_DISTANCE)
            AuthLogin.CarnetOffice office = getOfficeNearLocation(location);
            if(office != null)
              mMapFragment.setPinA(office.point, office.address);
            else
              mMapFragment.setPinA(location);
          }
        }.showProgressBarFor(v).startService();
      }
      else {
        mMapFragment.setPinA(location);
      }
      break;
    }
    // choose location B: launch location dialog by clicking on field B
    case R.id.search_list_place_b_text: {
      Intent i = new Intent(getActivity(), ChooseLocationActivity.class);
      // Uses the same request code scheme as field A, based on this button's id.
      startActivityForResult(i, Base.get16BitHashCode(mEditTo.getId()));
      break;
    }
    // clear B location clicking on X from field B
    case R.id.search_list_place_b_btn_clear:
      mMapFragment.removePinB();
      updateGui();
      break;
    // choose location B: set user current GPS location to field B
    case R.id.search_list_place_b_btn_gps: {
      // Same flow as field A, applied to point B.
      final LatLng	location = GPSTracker.getLastLocation();
      if (location == null) {
        new GPSTracker(getActivity()) {
          @Override public void onLocationChanged(LatLng location) {
            this.stopService();
            AuthLogin.CarnetOffice office = getOfficeNearLocation(location);
            if(office != null)
              mMapFragment.setPinB(office.point, office.address);
            else
              mMapFragment.setPinB(location);
          }
        }.showProgressBarFor(v).startService();
      }
      else {
        mMapFragment.setPinB(location);
      }
      break;
    }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Both request codes are recomputed from the button ids and checked separately. On success the
    // chooser's location string becomes the pin.
    if(requestCode == Base.get16BitHashCode(mEditFrom.getId()) && resultCode == Activity.RESULT_OK) {
          String location = data.getStringExtra("eu.quatavan.ChooseLocationFragment.BUNDLE_KEY_LOCATION");
          mMapFragment.setPinA(location);
    }
    if(requestCode == Base.get16BitHashCode(mEditTo.getId()) && resultCode == Activity.RESULT_OK) {
      String location = data.getStringExtra("eu.quatavan.ChooseLocationFragment.BUNDLE_KEY_LOCATION");
      mMapFragment.setPinB(location);
    }
    // The superclass receives every result, including the ones handled above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void updateGui() {
    // The list is always emptied, but paging restarts only when the map has a route line to search
    // on.
    boolean isPolylineReady = mMapFragment.getPolyline() != null;
    mAdapter.clear();
    if(isPolylineReady) {
      // The offset goes back to 0 before appending restarts, so the first page is requested again.
      mEndlessAdapter.reset();
      mEndlessAdapter.restartAppending();
    }
  }

  /**
   * Holds the routes fetched so far; only the endless adapter's response listener adds items to
   * it.
   */
  private class SearchListAdapter extends ArrayAdapter<SearchRoutes.SearchedRoute> {

    public SearchListAdapter(Context context, int resource) {
      super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Only new rows are inflated and get their view lookups cached in a ViewHolder; recycled
      // rows reuse the holder from their tag.
      if(convertView == null) {
        convertView = LayoutInflater.from(getContext())
            .inflate(R.layout.matched_routes__item, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.userPhoto = (UrlImageView) convertView.findViewById(R.id.route_user_photo);
        vh.routeType = convertView.findViewById(R.id.route_type);
        vh.username = (TextView) convertView.findViewById(R.id.route_user_name);
        vh.relationFrom = (IconTextView) convertView.findViewById(R.id.route_relation_from);
        vh.relationTo = (IconTextView) convertView.findViewById(R.id.route_relation_to);
        vh.relation = (IconTextView) convertView.findViewById(R.id.route_relation);
        vh.term = (IconTextView) convertView.findViewById(R.id.route_term);
        vh.price = (IconTextView) convertView.findViewById(R.id.route_price);
        vh.rooms = (IconTextView) convertView.findViewById(R.id.route_rooms);
        convertView.setTag(vh);
      }
      SearchRoutes.SearchedRoute route = getItem(position);
      ViewHolder vh = (ViewHolder)convertView.getTag();
      // User photo
      vh.userPhoto.load(OtoApiUrl.getBaseUrl(route.user.pictureUrl));
      // Route type
      Iconify.IconValue icValue;
      // A vehicle route gets the car icon; every other type gets the person icon.
      if(route.type == Type.VEHICLE)
        icValue = Iconify.IconValue.oto_car;
      else
        icValue = Iconify.IconValue.oto_person;
      IconDrawable typeIc
          = new IconDrawable(getContext(), icValue)
          .sizeDp(25).colorRes(R.color.text_regular);
      ViewHelper.setBackground(vh.routeType, typeIc);
      // Username
      vh.username.setText(route.user.display);
      // route relation (from <> to)
      IconDrawable iconFrom
          = new IconDrawable(getContext(), Iconify.IconValue.oto_map_marker)
          .colorRes(R.color.text_green).sizeDp(20); // green: A point
      vh.relationFrom.setCompoundDrawablesWithIntrinsicBounds(iconFrom, null, null, null);
      vh.relationFrom.setCompoundDrawablePadding(DisplayHelper.dip(5));
      // The start address comes from the route's FROM spot, and the term line below uses that
      // spot's time.
      String addressFrom = route.getSpot(SearchRoutes.SpotType.FROM).address.getFullAddress();
      vh.relationFrom.setText(GooglePlaces.getDecoratedLocation(addressFrom));
      IconDrawable iconTo
          = new IconDrawable(getContext(), Iconify.IconValue.oto_map_marker)
          .colorRes(R.color.text_red).sizeDp(20); // red: B point
      vh.relationTo.setCompoundDrawablesWithIntrinsicBounds(iconTo, null, null, null);
      vh.relationTo.setCompoundDrawablePadding(DisplayHelper.dip(5));
      String addressTo = route.getSpot(SearchRoutes.SpotType.TO).address.getFullAddress();
      vh.relationTo.setText(GooglePlaces.getDecoratedLocation(addressTo));
      // hidden relation
      vh.relation.setText(route.getDecoratedCitiesRelation());
      // route term
      vh.term.setText("{oto-calendar} " + route.friendlyTerm + ", "
          + route.getSpot(SearchRoutes.SpotType.FROM).timeAtPoint.toStringHM());
      // PRICE and ROOMS for drivers only
      if(route.type == Type.VEHICLE) {
        // Visibility is set in both branches because recycled rows may have been hidden by an
        // earlier non-vehicle route.
        vh.price.setVisibility(View.VISIBLE);
        vh.price.setText(route.price.getDecorated());
        vh.rooms.setVisibility(View.VISIBLE);
        // For example, 3 rooms gives "3 x {oto-seat}", while 0 or fewer shows the no-rooms string.
        if(route.rooms > 0) {
          vh.rooms.setText(route.rooms + " x {oto-seat}");
        } else {
          vh.rooms.setText(R.string.route_no_rooms);
        }
      } else {
        vh.price.setVisibility(View.GONE);
        vh.rooms.setVisibility(View.GONE);
      }
      return convertView;
    }
    class ViewHolder {
      public UrlImageView userPhoto;
      public View routeType;
      public TextView username;
      public IconTextView relationFrom;
      public IconTextView relationTo;
      public IconTextView relation;
      public IconTextView term;
      public IconTextView price;
      public IconTextView rooms;
    }
  }

  // LIST
  private class SearchListEndlessAdapter extends BaseEndlessAdapter {

    /**
     * Page size sent with each search request.
     */
    private static final int LIMIT = 10;
    /**
     * Offset of the next page, updated to the adapter's count after each page.
     */
    private int mOffset = 0;


    public SearchListEndlessAdapter(ListAdapter wrapped, boolean keepOnAppending) {
      super(wrapped, keepOnAppending);
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
      OtoApiTask.OnApiResponseExListener<SearchRoutes> l = new OtoApiTask.OnApiResponseExListener<SearchRoutes>() {
        @Override
        public void onApiResponse(SearchRoutes result, OtoApiException exception) {
          // Responses that arrive after the fragment is detached are dropped.
          if(isAdded()) {
            if (!BaseApiResponse.isValid(result, exception)) {
              BaseApiResponse.showErrors(result, exception);
            } else {
              mAdapter.addAll(result.routes);
              onDataReady();
              mOffset = getCount();
              if (result.foundRows > getCount())
                restartAppending();
              // A search with no matches switches the adapter to its no-results state.
              if(result.foundRows == 0) {
                setShowNoResults(true);
              }
            }
          }
        }
      };
      // The query uses the map's current route together with the paging offset and limit.
      final SearchUrl.Builder builder = new SearchUrl.Builder()
          .setRoute(mMapFragment.getRoute())
          .setOffset(mOffset).setLimit(LIMIT);
      final OtoPreferences.User user = OtoSession.getInstance().getUser();
      // Carnet members get a carnet filter with visibility ALL added to the query.
      if(user.isCarnetMember()) { // Carnet member
        final int idCarnet = user.getCarnetIds()[0]; // only the first carnet is used
        builder.setCarnet(idCarnet, RouteAddFragment.Visibility.ALL);
      }
      OtoApiTask.factory(SearchRoutes.class, l)
          .execute(builder.build());
      return false;
    }

    /**
     * Only the offset is reset here; updateGui empties the items.
     */
    public void reset() {
      mOffset = 0;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    position--; // position 0 is the controls view
    Log.d(TAG, "onItemClick: position="+position);
    // After the shift, the position indexes the routes adapter directly.
    SearchRoutes.SearchedRoute route = mAdapter.getItem(position);
    Intent intent = new Intent(getActivity(), RouteDetailsActivity.class);
    // The chosen route's conversation options are passed to the details activity as its route
    // context.
    intent.putExtra(RouteDetailsFragment.BUNDLE_KEY_ROUTE_CONTEXT,
        route.getConversationRouteOptions());
    Base.startActivity(getActivity(), intent);
  }
}
