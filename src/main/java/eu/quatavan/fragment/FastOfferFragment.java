/*
 * Shows up to three recent places and a button that opens ChooseLocationActivity for a result. A
 * tapped place or a returned location both end by starting RouteAddActivity with the place text as
 * the destination extra. Login and logout reload the shared recent places store and rebuild the
 * list. The request code comes from Base.getClass16BitHashCode on ChooseLocationActivity, computed
 * the same way when starting and when matching the result.
 */
package eu.quatavan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import eu.quatavan.ChooseLocationActivity;
import eu.quatavan.R;
import eu.quatavan.RouteAddActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.maps.view.PlacesAutoCompleteTextView.PlacesAutoCompleteAdapter;
import eu.quatavan.model.RecentLocationsManager;
import eu.quatavan.model.RecentLocationsManager.RecentPlace;
import eu.quatavan.model.session.OtoSession;

public class FastOfferFragment extends BaseListFragment
	implements OnItemClickListener, OnClickListener {

	private final static String TAG = FastOfferFragment.class.getCanonicalName();
	public final static int MAX_RECENT_LOCATIONS = 3;

	private PlacesAutoCompleteAdapter mAdapter;
	private RecentLocationsManager mRecent;
	private Button mLocation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fast_offer__fragment, container, false);

		mLocation = (Button) v.findViewById(R.id.fast_offer_btnLocation);
		mLocation.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set up here rather than in onCreateView because getListView needs the fragment's view to
		// exist.
		mAdapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.choose_location__item);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
    getListView().setDivider(null);
    getListView().setDividerHeight(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	private void load() {
		Log.d(TAG, "load");
		mRecent = RecentLocationsManager.getInstance();
		// Change notifications are off while the adapter is cleared and reseeded, then one
		// notifyDataSetChanged redraws the list once.
		mAdapter.setNotifyOnChange(false);
		mAdapter.clear();
		mAdapter.setRecentLocations(mRecent.getTopPlaces(MAX_RECENT_LOCATIONS));
		// An empty filter fills the list from the recent places just set.
		mAdapter.getFilter().filter("");
		mAdapter.setNotifyOnChange(true);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the code used in onClick; cancelled or other results are ignored here and only
		// passed to super.
		if (requestCode == Base.getClass16BitHashCode(ChooseLocationActivity.class) &&
				resultCode == Activity.RESULT_OK) {
			String location = data.getStringExtra(ChooseLocationFragment.BUNDLE_KEY_LOCATION);
			Intent i = new Intent(getActivity(), RouteAddActivity.class);
			// Same literal extra key that onItemClick uses for the destination.
			i.putExtra("eu.quatavan.RouteAddActivity.BUNDLE_KEY_LOCATION_TO", location);
			startActivity(i);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fast_offer_btnLocation:
			Intent i = new Intent(getActivity(), ChooseLocationActivity.class);
			startActivityForResult(i, Base.getClass16BitHashCode(ChooseLocationActivity.class));
			break;

		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		PlacesAutoCompleteAdapter adapter = (PlacesAutoCompleteAdapter) adapterView.getAdapter();
		// Records the pick and refreshes the three recent entries before leaving for
		// RouteAddActivity.
		mRecent.add(new RecentPlace(adapter.getItem(position).toString()));
		mAdapter.setRecentLocations(mRecent.getTopPlaces(MAX_RECENT_LOCATIONS));

		Intent i = new Intent(getActivity(), RouteAddActivity.class);
		i.putExtra("eu.quatavan.RouteAddActivity.BUNDLE_KEY_LOCATION_TO", adapter.getItem(position).description);
		startActivity(i);
	}

	/* (non-Javadoc)
	 * @see eu.quatavan.base.BaseListFragment#onLogin(eu.quatavan.model.session.OtoSession)
	 */
	@Override
	public void onLogin(OtoSession session) {
		super.onLogin(session);
		// The shared store is reloaded before load() so the list is rebuilt from freshly loaded
		// data; logout does the same.
		RecentLocationsManager.getInstance().load();
		load();
	}

	/* (non-Javadoc)
	 * @see eu.quatavan.base.BaseListFragment#onLogout(eu.quatavan.model.session.OtoSession)
	 */
	@Override
	public void onLogout(OtoSession session) {
		super.onLogout(session);
		RecentLocationsManager.getInstance().load();
		load();
	}
}
