/*
 * Lets the user pick a place by typing into a field that filters a suggestion list of recent
 * places, by clearing the field, or by filling it from one GPS fix turned into text by reverse
 * geocoding. Fragment arguments can prefill the text, name an Activity class to launch with the
 * result, and ask for the picked text to be geocoded into a point. Picking a list item records it
 * as recent, then either starts the redirect Activity or sets the host Activity's result with the
 * text and point, and finishes the host in both cases. onCreateView must run before onResume,
 * which uses the adapter and field built there.
 */
package eu.quatavan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.OtoGeocoder;
import eu.quatavan.maps.OtoGeocoder.OnGeocoderLatLngResult;
import eu.quatavan.maps.OtoGeocoder.OnGeocoderResult;
import eu.quatavan.maps.view.PlacesAutoCompleteTextView.PlacesAutoCompleteAdapter;
import eu.quatavan.model.RecentLocationsManager;
import eu.quatavan.model.RecentLocationsManager.RecentPlace;

public class ChooseLocationFragment extends BaseFragment
		implements OnItemClickListener, OnClickListener {

	private final static String TAG = ChooseLocationFragment.class.getCanonicalName();
	/**
	 * Cap on the recent places handed to the adapter, both on resume and after each pick.
	 */
	public final static int MAX_RECENT_LOCATIONS = 30;

	public static final String BUNDLE_KEY_LOCATION = "eu.quatavan.ChooseLocationFragment.BUNDLE_KEY_LOCATION";
	public static final String BUNDLE_KEY_POINT = "eu.quatavan.ChooseLocationFragment.BUNDLE_KEY_POINT";
	public static final String BUNDLE_KEY_REDIRECT_RESULT = "eu.quatavan.ChooseLocationFragment.BUNDLE_KEY_REDIRECT_RESULT";
	public static final String BUNDLE_KEY_GEOCODE_RESULT = "eu.quatavan.ChooseLocationFragment.BUNDLE_KEY_GEOCODE_RESULT";

	private EditText mEdit;
	private Button mClear;
	private Button mGps;
	private PlacesAutoCompleteAdapter mAdapter;
	private ListView mList;
	private RecentLocationsManager mRecent;
	private GPSTracker mGpsTracker;

	/**
	 * When set, the chosen place goes to a new instance of this Activity instead of back to the
	 * caller through setResult.
	 */
	private Class<? extends android.app.Activity> mRedirectClazz;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.choose_location__fragment, container, false);

		mAdapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.choose_location__item);
		mList = (ListView) v.findViewById(android.R.id.list);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		mEdit = (EditText) v.findViewById(R.id.edit);
		// Runs on every change, including setText from setLocation, so programmatic changes also
		// swap the buttons and refilter: non-empty text shows clear and hides GPS, empty text does
		// the reverse.
		mEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().length() > 0) {
					mGps.setVisibility(View.GONE);
					mClear.setVisibility(View.VISIBLE);
				} else {
					mClear.setVisibility(View.GONE);
					mGps.setVisibility(View.VISIBLE);
				}
				mAdapter.getFilter().filter(s);				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mClear = (Button) v.findViewById(R.id.route_add_place_a_btn_clear);
		mClear.setOnClickListener(this);

		mGps = (Button) v.findViewById(R.id.route_add_place_a_btn_gps);
		mGps.setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		mRecent = RecentLocationsManager.getInstance();
		// Recent places are re-read on each resume, not only when the view is created.
		mAdapter.setRecentLocations(mRecent.getTopPlaces(MAX_RECENT_LOCATIONS));

		Bundle bundle = getArguments();
		// A prefilled location goes through setLocation, whose setText fires the watcher and so
		// filters; otherwise an empty filter fills the initial list.
		if (bundle != null && bundle.getString(BUNDLE_KEY_LOCATION) != null) { 
			setLocation(bundle.getString(BUNDLE_KEY_LOCATION));	
		} else {
			mAdapter.getFilter().filter("");
		}
		
		if (bundle != null && bundle.getSerializable(BUNDLE_KEY_REDIRECT_RESULT) != null) {
			// If the stored value is not a Class, the cast throws and is swallowed, so
			// mRedirectClazz keeps its old value.
			try {
				mRedirectClazz = (Class<? extends android.app.Activity>) bundle.getSerializable(BUNDLE_KEY_REDIRECT_RESULT);
			} catch (ClassCastException e) {}
		}
	}

	@Override
	public void onDestroy() {
		// Stops a GPS lookup still waiting for a fix when the fragment goes away.
		if (mGpsTracker != null) {
			mGpsTracker.stopService();
			mGpsTracker = null;
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.route_add_place_a_btn_clear:
			setLocation("");
			break;

		case R.id.route_add_place_a_btn_gps:
			// A second press stops the earlier tracker before replacing it, so only the newest one
			// keeps running.
			if (mGpsTracker != null) {
				mGpsTracker.stopService();
			}
			mGpsTracker = new GPSTracker(getActivity()) {
				@Override
				public void onLocationChanged(LatLng location) {
					ChooseLocationFragment.this.setLocation(location);
					stopService();
					// Clears the field only if no newer press has already replaced this tracker.
					if (mGpsTracker == this) {
						mGpsTracker = null;
					}
				}
			};
			mGpsTracker.showProgressBarFor(view).startService();
			break;

		default:
			break;
		}
	}

	/**
	 * Null is treated as empty; the cursor goes to the end, so "Main St" puts the selection at 7.
	 */
	public void setLocation(String string) {
		if (string == null) {
			string = "";
		}
		mEdit.setText(string);
		mEdit.requestFocus();
		mEdit.setSelection(string.length());
	}

	public void setLocation(LatLng location) {
		OtoGeocoder geocoder = new OtoGeocoder(getActivity(), true);
		// Reverse-geocodes the point; a null answer leaves the field unchanged.
		geocoder.pointToLocation(location, new OnGeocoderResult() {
			@Override
			public void onGeocoderResult(String location) {
				if (location != null) {
					setLocation(location);
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		PlacesAutoCompleteAdapter adapter = (PlacesAutoCompleteAdapter) adapterView.getAdapter();
		RecentPlace place = adapter.getItem(position);
		Log.d(TAG, "onItemClick: place=" + place.description);
		// The pick is stored as recent and the list refreshed before leaving, using the item's
		// toString while the result uses its description.
		mRecent.add(new RecentPlace(adapter.getItem(position).toString()));
		mAdapter.setRecentLocations(mRecent.getTopPlaces(MAX_RECENT_LOCATIONS));
		returnResult(place.description);
	}

	private void returnResult(final String location) {
		final OtoGeocoder.OnGeocoderLatLngResult callback =
				new OnGeocoderLatLngResult() {
			@Override
			public void onGeocoderResult(LatLng position) {
				// With a redirect class the location and point become extras of a new Activity;
				// otherwise they return as RESULT_OK to the caller. The host finishes either way.
				if (mRedirectClazz != null) {
					Intent i = new Intent(getActivity(), mRedirectClazz);
					i.putExtra(BUNDLE_KEY_LOCATION, location);
					i.putExtra(BUNDLE_KEY_POINT, position);
					startActivity(i);
				} else {
					Intent i = new Intent();
					i.putExtra(BUNDLE_KEY_LOCATION, location);
					i.putExtra(BUNDLE_KEY_POINT, position);
					getActivity().setResult(Activity.RESULT_OK, i);
				}
				getActivity().finish();
			}
		};

		// Geocoding runs only when the arguments hold true under BUNDLE_KEY_GEOCODE_RESULT; with
		// no arguments or no key the callback runs at once with a null point.
		boolean geocode = false;
		if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_GEOCODE_RESULT)) {
			geocode = getArguments().getBoolean(BUNDLE_KEY_GEOCODE_RESULT);
		}

		if (geocode) {
			OtoGeocoder geocoder = new OtoGeocoder(getActivity(), true);
			geocoder.locationToPoint(location, callback);
		} else {
			callback.onGeocoderResult(null);
		}
	}
}
