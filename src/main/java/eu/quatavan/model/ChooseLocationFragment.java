/*
 * Lets the user pick a place by typing. Typing filters an autocomplete list that is seeded with
 * recent places. The GPS button fills the field by reverse-geocoding the current position. Tapping
 * a list item records it as recent and returns its description. Arguments can prefill the text
 * (KEY_LOCATION), name an activity to start with the result (KEY_REDIRECT_RESULT), or ask for the
 * description to be geocoded to a point first (KEY_GEOCODE_RESULT). mRecent is only assigned in
 * onResume, so list clicks rely on onResume having run.
 */
package eu.quatavan.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.Geocoder;
import eu.quatavan.maps.view.PlacesAutoCompleteTextView.PlacesAutoCompleteAdapter;
import eu.quatavan.model.RecentLocationsManager.RecentPlace;

public class ChooseLocationFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = ChooseLocationFragment.class.getName();

	/**
	 * Cap on how many recent places the adapter receives, both on resume and after each pick.
	 */
	public static final int MAX_RECENT_LOCATIONS = 30;

	/**
	 * Key used twice: in the arguments it prefills the text field, and in the result intent it
	 * carries the chosen description.
	 */
	public static final String KEY_LOCATION = ChooseLocationFragment.class
			.getCanonicalName() + ".KEY_LOCATION";
	/**
	 * Result key for the LatLng; the value is null unless KEY_GEOCODE_RESULT asked for geocoding.
	 */
	public static final String KEY_POINT = ChooseLocationFragment.class
			.getCanonicalName() + ".KEY_POINT";
	/**
	 * Argument key holding an Activity class; when set, the result is delivered by starting that
	 * activity instead of through setResult.
	 */
	public static final String KEY_REDIRECT_RESULT = ChooseLocationFragment.class
			.getCanonicalName() + ".KEY_REDIRECT_RESULT";
	/**
	 * Boolean argument; when true, returnResult geocodes the description to a point before
	 * finishing.
	 */
	public static final String KEY_GEOCODE_RESULT = ChooseLocationFragment.class
			.getCanonicalName() + ".KEY_GEOCODE_RESULT";

	@BindView(android.R.id.list)
	ListView mList;
	@BindView(R.id.edit)
	EditText mEdit;
	@BindView(R.id.btn_clear)
	Button mClear;
	@BindView(R.id.btn_gps)
	Button mGps;

	private PlacesAutoCompleteAdapter mAdapter;
	private RecentLocationsManager mRecent;
	private GPSTracker mGpsTracker;

	/**
	 * Read from the arguments in onResume; while null, doReturnAndFinish sets the host activity's
	 * result instead of starting another activity.
	 */
	private Class<? extends Activity> mRedirectClazz;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.choose_location__fragment,
				container, false);
		// Fills the four @BindView fields from v; onViewCreated uses them, so binding must happen
		// first.
		ButterKnife.bind(this, v);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.choose_location__item);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		// Only one of the clear and GPS buttons shows at a time: clear while there is text, GPS
		// while the field is empty. Every change refilters the adapter with the full text.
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

		// Forces the soft keyboard to stay visible whenever the field regains focus.
		mEdit.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                getActivity()
                        .getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
		mClear.setOnClickListener(this);
		mGps.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Focuses the field and shows the keyboard as soon as the activity exists, so typing can
		// start at once.
		mEdit.requestFocus();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on every resume, so the recent list reflects places added elsewhere.
		mRecent = RecentLocationsManager.getInstance();

		mAdapter.setRecentLocations(mRecent.getTopPlaces(MAX_RECENT_LOCATIONS));

		Bundle extras = getArguments();
		// A prefilled string goes through setLocation, whose setText fires the watcher and
		// filters. Otherwise the adapter is filtered with an empty string directly.
		if (extras != null && extras.getString(KEY_LOCATION) != null) {
			setLocation(extras.getString(KEY_LOCATION));
		} else {
			mAdapter.getFilter().filter("");
		}

		if (extras != null && extras.getSerializable(KEY_REDIRECT_RESULT) != null) {
			try {
				// If the cast throws, mRedirectClazz keeps its previous value and the result goes
				// through setResult.
				mRedirectClazz = (Class<? extends Activity>) extras.getSerializable(KEY_REDIRECT_RESULT);
			} catch (ClassCastException e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops a pending GPS request so its callback cannot reach this fragment after
		// destruction.
		if (mGpsTracker != null) {
			mGpsTracker.stopService();
			mGpsTracker = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_clear:
			// Clearing the text makes the watcher swap back to the GPS button and refilter with an
			// empty string.
			setLocation("");
			break;

		case R.id.btn_gps:

			// A repeated tap stops the earlier tracker, so only the newest request can fill the
			// field.
			if (mGpsTracker != null) {
				mGpsTracker.stopService();
			}
			mGpsTracker = new GPSTracker(getActivity()) {
				@Override
				public void onLocationChanged(LatLng point) {
					setLocation(point);
					stopService();
					// Clears the field only if this tracker is still the current one, so a
					// replaced tracker never drops a newer request.
					if (mGpsTracker == this) {
						mGpsTracker = null;
					}
				}
			};
			mGpsTracker.showProgressBarFor(v).startService();

			break;
		}
	}

	/**
	 * Null becomes empty. The cursor goes to the end: for "Main St", setSelection(7) puts it after
	 * the last character.
	 */
	public void setLocation(String location) {
		if (location == null) {
			location = "";
		}
		mEdit.setText(location);
		mEdit.requestFocus();
		mEdit.setSelection(location.length());
	}

	/**
	 * Reverse-geocodes the point; the result goes to the text field only when non-null, so a
	 * failed lookup leaves the field as it was.
	 */
	public void setLocation(LatLng point) {
		Geocoder coder = new Geocoder(getActivity(), true);
		coder.pointToLocation(point, (co, status, location) -> {
            if (location != null) {
                setLocation(location);
            }
        });
	}

	/*
	 * Item click listener from autocomplete listener - used to trigger return
	 * action and close
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		// The adapter's items are RecentPlace objects. The string form is stored as recent, and
		// the description is returned.
		RecentPlace place = ((PlacesAutoCompleteAdapter) av.getAdapter())
				.getItem(pos);

		Log.d(TAG, "onItemClick: place=" + place.description);

		// The place is stored and the list is refreshed before returning, so it shows as recent
		// next time.
		mRecent.add(new RecentPlace(place.toString()));
		mAdapter.setRecentLocations(mRecent.getTopPlaces(MAX_RECENT_LOCATIONS));

		returnResult(place.description);
	}

	private void returnResult(final String description) {

		// A missing argument means no geocoding, and the point is returned as null.
		boolean geocodePoint = false;
		if (getArguments() != null && getArguments().containsKey(KEY_GEOCODE_RESULT)) {
			geocodePoint = getArguments().getBoolean(KEY_GEOCODE_RESULT);
		}
		if(geocodePoint) {
			Geocoder coder = new Geocoder(getActivity(), true);
			// Finishing waits for the geocoder callback, and whatever point it passes, possibly
			// null, is returned.
			coder.locationToPoint(description, (co, status, point) -> doReturnAndFinish(description, point));

		} else {
			doReturnAndFinish(description, null);
		}
	}

	/**
	 * Both paths put the same two extras and then finish the host activity.
	 */
	private void doReturnAndFinish(String description, LatLng point) {
		if (mRedirectClazz != null) {
			Intent intent = new Intent(getActivity(), mRedirectClazz);
			intent.putExtra(KEY_LOCATION, description);
			intent.putExtra(KEY_POINT, point);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra(KEY_LOCATION, description);
			intent.putExtra(KEY_POINT, point);

			getActivity().setResult(Activity.RESULT_OK, intent);
		}
		getActivity().finish();
	}

}
