/*
 * Runs the route step of a route-adding flow, where the user picks a start point (A), an end point
 * (B) and whether they drive or ride, on a child map fragment. onViewCreated wires the views and
 * listeners, then initMap attaches or reuses the map fragment. Once the map reports it is ready,
 * onMapInitialized places pins from the fragment arguments and starts a GPS lookup for A. The map
 * fragment's callbacks tag the text views with the chosen points and refresh the route summary.
 * fill later copies the map's route and the selected type into the shared RouteData.
 */
package eu.quatavan.model.routeadd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.IconRadioButton;
import android.widget.IconTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.ChooseLocationActivity;
import eu.quatavan.R;
import eu.quatavan.RouteAddActivity;
import eu.quatavan.base.Base;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.maps.view.OtoLocationView;
import eu.quatavan.model.ChooseLocationFragment;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;

public class RouteAddRouteFragment
    extends RouteAddBaseFragment
    implements
    GoogleMapFragment.OnMapInitializedListener,
    View.OnClickListener,
    RadioGroup.OnCheckedChangeListener
{
  private static final String TAG = RouteAddRouteFragment.class.getName();

  @BindView(R.id.route_add_place_a_text)
  TextView mEditFrom;
  @BindView(R.id.route_add_place_b_text)
  TextView mEditTo;
  @BindView(R.id.route_add_place_a_btn_gps)
  Button mGpsFrom;
  @BindView(R.id.route_add_place_a_btn_clear)
  Button mClearFrom;
  @BindView(R.id.route_add_place_b_btn_clear)
  Button mClearTo;
  @BindView(R.id.route_add_route_info)
  IconTextView mRouteInfo;
  @BindView(R.id.route_add_btn_next)
  Button mBtnNext;
  @BindView(R.id.route_add_type_group)
  RadioGroup mTypeGroup;
  @BindView(R.id.route_add_btn_type_driver)
  IconRadioButton mTypeDriver;
  @BindView(R.id.route_add_btn_type_passenger)
  IconRadioButton mTypePassenger;

  /**
   * Background shown by both place texts while they are empty; the text watchers swap it in and
   * out.
   */
  Drawable mEditHoloDrawable;
  /**
   * Created lazily on the first GPS request and reused afterwards; it is stopped on choosing A
   * manually and in onDestroy.
   */
  GPSTracker mTracerA;
  private OtoLocationView mLocationFrom;
  private OtoLocationView mLocationTo;
  private GoogleMapFragment mMapFragment;
  /**
   * Set only through onCheckedChanged; fill passes it on as the route type.
   */
  private Route.Type mType;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  )
  {
    View v = inflater.inflate(R.layout.route_add_route__fragment, container, false);
    ButterKnife.bind(this, v);
    mEditHoloDrawable = v.getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    Log.d(TAG, "onViewCreated");

    // Location/Point views
    mLocationFrom = new OtoLocationView(mEditFrom, mClearFrom, mGpsFrom);
    // The end point has no GPS button, so its location view gets null instead.
    mLocationTo = new OtoLocationView(mEditTo, mClearTo, null);

    mEditFrom.setOnClickListener(this);
    // The text is set before the watcher is attached, so this initial text does not trigger the
    // background swap.
    mEditFrom.setText(getString(R.string.route_my_location));
    mEditFrom.addTextChangedListener(new TextWatcherHelper()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        Log.d(TAG, "onTextChanged: mEditFrom=" + s);
        // holo style only while the text is empty
        ViewHelper.setBackground(mEditFrom, ((s != null && s.length() > 0) ? null : mEditHoloDrawable));
      }
    });

    mEditTo.setOnClickListener(this);
    mEditTo.addTextChangedListener(new TextWatcherHelper()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        Log.d(TAG, "onTextChanged: mEditTo=" + s);
        // holo style only while the text is empty
        ViewHelper.setBackground(mEditTo, ((s != null && s.length() > 0) ? null : mEditHoloDrawable));
      }
    });

    mClearFrom.setOnClickListener(this);
    mClearTo.setOnClickListener(this);
    mGpsFrom.setOnClickListener(this);

    // Left empty until updateGui finds a route on the map.
    mRouteInfo.setText("");

    // The listener must be registered before check() below, otherwise the default selection would
    // not reach onCheckedChanged and mType would stay null.
    mTypeGroup.setOnCheckedChangeListener(this);
    mTypeGroup.check(R.id.route_add_btn_type_driver);
    SpannableStringBuilder builder = new SpannableStringBuilder();
    // The braced token gets a 1.4x relative size span, so it appears larger than the label text
    // that follows.
    builder.append("{oto-car}", new RelativeSizeSpan(1.4f));
    builder.append("   ");
    builder.append(getString(R.string.route_add_i_am_driver));
    mTypeDriver.setText(builder);
    builder = new SpannableStringBuilder();
    builder.append("{oto-person}", new RelativeSizeSpan(1.4f));
    builder.append("   ");
    builder.append(getString(R.string.route_add_i_am_passenger));
    mTypePassenger.setText(builder);

    mBtnNext.setOnClickListener(this);

    initMap();
  }

  private void initMap()
  {
    // An existing child map fragment is reused. In that case its views and listeners are set
    // again, and onMapInitialized is called directly.
    mMapFragment = (GoogleMapFragment) getChildFragmentManager().findFragmentById(R.id.route_add_map_container);
    if (mMapFragment == null)
    {
      mMapFragment = new GoogleMapFragment();
      getChildFragmentManager().beginTransaction()
          .replace(R.id.route_add_map_container, mMapFragment)
          .commit();

      // Only a newly created map fragment reports its initialization.
      mMapFragment.setOnInitializedListener(this);
      // Disables the map fragment's progress dialog.
      mMapFragment.setShowProgressDialog(false);
      setMapListeners();
    }
    else
    {
      // The reused fragment never gets the initialized listener, so its views and callbacks are
      // rebound before onMapInitialized runs.
      setMapListeners();
      onMapInitialized(mMapFragment);
    }
  }

  /**
   * Gives the map fragment both location views and its three callbacks; both branches of initMap
   * call it so that a reused map fragment points at this fragment's current views.
   */
  private void setMapListeners()
  {
    mMapFragment.setLocationViewA(mLocationFrom);
    mMapFragment.setLocationViewB(mLocationTo);
    mMapFragment.setOnPolylineLoaded(new GoogleMapFragment.OnPolylineLoaded()
    {
      @Override
      public void onPolylineLoaded()
      {
        // A newly loaded polyline means a route may now exist, so the summary and the Next button
        // are refreshed.
        updateGui();
      }
    });
    mMapFragment.setPlaceListenerA(mOnPlaceSetA);
    mMapFragment.setPlaceListenerB(mOnPlaceSetB);
  }

  /**
   * If an office is returned for the location, pin A goes to the office's point with its address;
   * otherwise the raw location is pinned without an address.
   */
  private void setPinANearOffice(LatLng location)
  {
    Carnet.Office office = getOfficeNearLocation(location);
    if (office != null)
    {
      mMapFragment.setPinA(office.address.point, office.address.getAddress());
    }
    else
    {
      mMapFragment.setPinA(location);
    }
  }

  GoogleMapFragment.OnPlaceSetListener mOnPlaceSetA = new GoogleMapFragment.OnPlaceSetListener()
  {
    @Override
    public void onPlaceSet(LatLng placeName, String address)
    {
      // The chosen point is stored on the text view under tag_edit_point, and the transparent
      // background replaces the holo drawable.
      mEditFrom.setTag(R.id.tag_edit_point, placeName);
      mEditFrom.setBackgroundColor(Color.TRANSPARENT);
    }
  };
  GoogleMapFragment.OnPlaceSetListener mOnPlaceSetB = new GoogleMapFragment.OnPlaceSetListener()
  {
    @Override
    public void onPlaceSet(LatLng placeName, String address)
    {
      mEditTo.setTag(R.id.tag_edit_point, placeName);
      mEditTo.setBackgroundColor(Color.TRANSPARENT);
    }
  };

  @Override
  public void onMapInitialized(GoogleMapFragment mapFragment)
  {
    Log.d(TAG, "onMapInitialized");

    Bundle args = getArguments();
    if (args != null)
    {
      String placeName;
      // Null or empty strings are skipped, so a missing argument leaves that pin untouched.
      placeName = args.getString(RouteAddActivity.KEY_LOCATION_FROM);
      if (placeName != null && placeName.length() > 0)
      {
        mMapFragment.setPinA(placeName);
      }

      placeName = args.getString(RouteAddActivity.KEY_LOCATION_TO);
      if (placeName != null && placeName.length() > 0)
      {
        mMapFragment.setPinB(placeName);
      }
    }

    // hide the zoom controls on the map
    mMapFragment.getMapAsync(googleMap -> googleMap.getUiSettings().setZoomControlsEnabled(false));

    // Refreshes before the GPS lookup, so the Next button reflects only the pins placed from the
    // arguments at this point.
    updateGui();

    // look up the GPS location for the from point
    onClick(mGpsFrom);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.route_add_place_a_text:
      // stop gps tracker service
      if (mTracerA != null)
      {
        mTracerA.stopService();
      }

      // The request code is derived from the view's id reduced to 16 bits, since fragment
      // request codes must fit in 16 bits. onActivityResult recomputes it from the same view id.
      startActivityForResult(
          new Intent(getActivity(), ChooseLocationActivity.class),
          Base.get16BitHashCode(mEditFrom.getId()));
      break;

    case R.id.route_add_place_b_text:
      startActivityForResult(
          new Intent(getActivity(), ChooseLocationActivity.class),
          Base.get16BitHashCode(mEditTo.getId()));
      break;

    case R.id.route_add_btn_next:
      // The button is also disabled by updateGui when there is no route; this check repeats that
      // rule on click.
      if (mMapFragment.isRouteSet())
      {
        next();
      }
      break;

    case R.id.route_add_place_a_btn_gps:
      // A previously known fix is used straight away; only when there is none is the tracker
      // started.
      LatLng loc = GPSTracker.getLastLocation();
      if (loc != null)
      {
        // already got location before? snapped to a nearby office like a new fix
        setPinANearOffice(loc);
      }
      else
      {
        // start the GPS tracker immediately on click on button
        if (mTracerA == null)
        {
          mTracerA = new GPSTracker(getActivity()) {
            @Override
            public void onLocationChanged(LatLng location)
            {
              // Stops after the first fix, so each start of the tracker yields at most one pin
              // update.
              stopService();
              // The fix can arrive after the fragment was detached, and then it is ignored.
              if (RouteAddRouteFragment.this.isAdded() == false)
              {
                return;
              }
              if (location != null)
              {
                RouteAddRouteFragment.this.setPinANearOffice(location);
              }
            }
          };
        }
        // showProgressBarFor returns the tracker itself, which allows startService to be chained.
        mTracerA
            .showProgressBarFor(v)
            .startService();
      }
      break;

    case R.id.route_add_place_a_btn_clear:
      mMapFragment.removePinA();
      // Refreshed so the summary and Next button match the map once the pin is gone.
      updateGui();
      break;

    case R.id.route_add_place_b_btn_clear:
      mMapFragment.removePinB();
      updateGui();
      break;

    default:
      break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The codes depend on the view ids, so they also match views that were recreated.
    if (requestCode == Base.get16BitHashCode(mEditFrom.getId()))
    {
      if (resultCode == Activity.RESULT_OK)
      {
        // The chosen place comes back as a string under KEY_LOCATION and is handed to the map to
        // place the pin.
        String id = data.getStringExtra(ChooseLocationFragment.KEY_LOCATION);
        mMapFragment.setPinA(id);
      }
    }
    else if (requestCode == Base.get16BitHashCode(mEditTo.getId()))
    {
      if (resultCode == Activity.RESULT_OK)
      {
        String id = data.getStringExtra(ChooseLocationFragment.KEY_LOCATION);
        mMapFragment.setPinB(id);
      }
    }
    // Called for every request code, including ones this fragment did not start.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDestroy()
  {
    if (mTracerA != null)
    {
      // Stops location updates so no callback outlives the fragment.
      mTracerA.stopService();
    }
    super.onDestroy();
  }

  /**
   * Set all texts and views like buttons/checkboxes to valid and 'user-friendly' state
   */
  private void updateGui()
  {
    if (mMapFragment.isRouteSet())
    {
      // Example summary: the road icon token, a space, the formatted distance, four spaces, the
      // clock icon token, a space, the formatted duration. The util Route class is fully qualified
      // because the name Route already refers to the imported REST model.
      int distance = mMapFragment.getRoute().getDistance();
      int duration = mMapFragment.getRoute().getDuration();
      SpannableStringBuilder builder = new SpannableStringBuilder();
      builder.append("{fa-road}");
      builder.append(' ');
      builder.append(eu.quatavan.util.Route.getDistanceAbsoluteString(distance));
      builder.append("    ");
      builder.append("{fa-clock-o}");
      builder.append(' ');
      builder.append(eu.quatavan.util.Route.getDurationAbsoluteString(duration));
      mRouteInfo.setText(builder);
    }
    else
    {
      mRouteInfo.setText("");
    }

    // Next is enabled only when the map has a complete route.
    mBtnNext.setEnabled(mMapFragment.isRouteSet());
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId)
  {
    // Any other id leaves mType at its previous value.
    switch (checkedId)
    {
    case R.id.route_add_btn_type_driver:
      mType = Route.Type.VEHICLE;
      break;
    case R.id.route_add_btn_type_passenger:
      mType = Route.Type.PERSON;
      break;
    }
  }

  @Override
  void fill(RouteAddFragment.RouteData data)
  {
    // Takes the route straight from the map fragment as it is when fill runs.
    data.route = mMapFragment.getRoute();
    data.type = mType;
  }

  /**
   * Nothing from the shared data is applied back to this step.
   */
  @Override
  void configure(RouteAddFragment.RouteData data)
  {
  }
}
