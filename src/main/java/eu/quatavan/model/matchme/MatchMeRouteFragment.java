/*
 * Route step of the flow. The user enters a start, an end and optional waypoints in an
 * autocomplete list, and a map fragment, attached asynchronously, shows the resulting route. Once
 * the map is ready, list changes push the spots to the map. The map's directions results decide
 * whether the next button is enabled. A route already held by the outbound builder is restored
 * into the list. On next, the route goes to the outbound builder and its reverse to the return
 * builder, and the flow continues with a time step.
 */
package eu.quatavan.model.matchme;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.ChooseLocationActivity;
import eu.quatavan.ChooseLocationMapActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.maps.RouteMapFragment;
import eu.quatavan.model.ChooseLocationFragment;
import eu.quatavan.model.ChooseLocationMapFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.widget.AutoCompleteListView;
import eu.quatavan.widget.OtoButton;

public class MatchMeRouteFragment extends MatchMeBaseFragment {
    private static final String TAG = MatchMeRouteFragment.class.getName();
    @BindView(R.id.scroll_view)
    ScrollView mScrollView;
    @BindView(R.id.map_container)
    FrameLayout mMapContainer;
    @BindView(R.id.add_waypoint)
    IconTextView mBtnAddWaypoint;
    @BindView(R.id.autocomplete_list_view)
    AutoCompleteListView mAutoCompleteListView;
    @BindView(R.id.btn_next)
    OtoButton mBtnNext;

    /**
     * Read once when the fragment is constructed; its carnet type chooses the hints for the start
     * and end fields.
     */
    OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();
    /**
     * Stays null until onMapInitialized runs.
     */
    RouteMapFragment mMapFragment;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.matchme_route__fragment, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnAddWaypoint.setOnClickListener(v -> mAutoCompleteListView.addWaypoint(null, null));

        // The button starts disabled and is enabled only by the directions listener set in
        // onMapInitialized.
        mBtnNext.setEnabled(false);

        final Carnet.Details carnet = mMe.getCarnet();
        if (carnet != null) {
            switch (carnet.type) {
                case OFFICE:
                    mAutoCompleteListView.setHintFrom(getString(R.string.home_location));
                    mAutoCompleteListView.setHintTo(getString(R.string.work_location));
                    break;
                case UNIVERSITY:
                    mAutoCompleteListView.setHintFrom(getString(R.string.home_location));
                    mAutoCompleteListView.setHintTo(getString(R.string.university_location));
                    break;
                default:
                    break;
            }
        }

        mBtnNext.setEnabled(false);

        // The return builder gets route.clone().reverse(), so the object stored for the outbound
        // trip is not the one that is reversed.
        mBtnNext.setOnClickListener(v -> {
            final OtoRoute route = mMapFragment.getRoute();
            mParent.getBuilderThere().setRoute(route);
            mParent.getBuilderBack().setRoute(route.clone().reverse());
            mParent.gotoNextStep(this);
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map is attached only after the activity exists, with the fragment transition
        // duration from resources passed as the last argument.
        attachMapAsync(R.id.map_container, RouteMapFragment.class, null,
                getResources().getInteger(R.integer.fragment_transition_anim_duration));
    }

    @Override
    public void onMapInitialized(final SupportMapFragment fragment, final GoogleMap googleMap) {
        super.onMapInitialized(fragment, googleMap);

        mMapFragment = (RouteMapFragment) fragment;
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // A touch on the map stops the ScrollView from intercepting the gesture, so dragging pans
        // the map instead of scrolling the page.
        mMapFragment.setTouchListener(() -> mScrollView.requestDisallowInterceptTouchEvent(true));

        mMapFragment.setDirectionsListener(directionsRoute -> {
            // Ignore request, if not attached to activity
            if (!isAdded()) {
                return;
            }

            // Next is enabled only with at least two entries, the first and last both set, and a
            // route at least the configured minimum distance long. For example, three entries with
            // both ends set and a distance at or above the minimum enable it.
            final int min_distance = getResources().getInteger(R.integer.min_route_distance_meters);
            final boolean enabled = mAutoCompleteListView.size() >= 2
                    && mAutoCompleteListView.get(0).isSet()
                    && mAutoCompleteListView.get(mAutoCompleteListView.size() - 1).isSet()
                    && directionsRoute.getDistance() >= min_distance;

            // The too-short toast depends on distance alone, so it appears even when the endpoints
            // are what keep the button disabled.
            if (directionsRoute.getDistance() < min_distance) {
                Toast.makeText(getContext(), R.string.directions_route_too_short,
                        Toast.LENGTH_LONG).show();
            }

            mBtnNext.setEnabled(enabled);
        });

        mAutoCompleteListView.setAutoCompleteChangeListener(new AutoCompleteListView.AutoCompleteChangeListener() {
            // Each set, clear or remove sends the whole current spot list to the map, not just the
            // changed entry.
            private void onChange() {
                MatchMeRouteFragment.this.mMapFragment.setSpots(mAutoCompleteListView.getSpots());
            }

            @Override
            public void onSet(final int id, final Spots.Spot.SpotType pinType,
                              @Nullable final String address, final LatLng point) {
                onChange();
            }

            @Override
            public void onClear(final int id, final Spots.Spot.SpotType pinType) {
                onChange();
            }

            @Override
            public void onRemove(final int id, final Spots.Spot.SpotType pinType) {
                onChange();
            }

            @Override
            public void startChooseLocation(final int id, @Nullable final String address) {
                Intent intent = new Intent(getContext(), ChooseLocationActivity.class);
                intent.putExtra(ChooseLocationFragment.KEY_LOCATION, address);
                // Fragment request codes must fit in 16 bits, so the row id is reduced by
                // Base.get16BitHashCode before launching the picker.
                startActivityForResult(intent, Base.get16BitHashCode(id));
            }

            @Override
            public void startChooseLocationMap(final int id, final LatLng point) {
                Intent intent = new Intent(getContext(), ChooseLocationMapActivity.class);
                intent.putExtra(ChooseLocationMapFragment.KEY_POINT, point);
                startActivityForResult(intent, Base.get16BitHashCode(id));
            }
        });

        // Restores an earlier route; ids -1 and -2 address the start and end entries of the list.
        final OtoRoute route = mParent.getBuilderThere().getRoute();
        if (route != null) {
            if (route.getPlaceA() != null) {
                mAutoCompleteListView.setAddress(-1, route.getPlaceNameA(), route.getPlaceA());
            }
            if (route.getPlaceB() != null) {
                mAutoCompleteListView.setAddress(-2, route.getPlaceNameB(), route.getPlaceB());
            }

            // Loops while the list holds fewer entries beyond its two endpoints than the route has
            // waypoints, relying on each addWaypoint call to add one entry. With 2 entries and 3
            // waypoints, it adds waypoints 0, 1 and 2.
            for (int i = 0; mAutoCompleteListView.size() - 2 < route.getWaypoints().size(); i++) {
                final OtoRoute.Waypoint waypoint = route.getWaypoints().get(i);
                mAutoCompleteListView.addWaypoint(waypoint.getAddress(), waypoint.getPoint());
            }
        }
    }

    @Override
    public MatchMeBaseFragment next() {
        // The next step is a time step opened with type START_WORK.
        final MatchMeTimeFragment matchMeTimeFragment = new MatchMeTimeFragment();
        matchMeTimeFragment.setArguments(
                BundleUtils.create()
                        .put(MatchMeTimeFragment.KEY_TYPE, MatchMeTimeFragment.Type.START_WORK)
                        .get()
        );
        return matchMeTimeFragment;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are forwarded to the autocomplete list, which launched the pickers
        // through its change listener.
        mAutoCompleteListView.onActivityResult(requestCode, resultCode, data);
    }
}
