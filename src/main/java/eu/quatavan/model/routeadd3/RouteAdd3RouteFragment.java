/*
 * Runs the route step of adding a route. The user enters departure, arrival and optional waypoints
 * in an autocomplete list, and each change sends the list's spots to a map fragment; the map's
 * directions result decides whether Next is enabled. The map is attached asynchronously after the
 * activity is created, and the listeners and the restore of an earlier route are wired only once
 * onMapInitialized delivers it. Next stores the route on the outbound builder and its reversed
 * clone on the return builder, then asks the parent to move on.
 */
package eu.quatavan.model.routeadd3;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ScrollView;
import android.widget.Toast;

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
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.widget.AutoCompleteListView;
import eu.quatavan.widget.OtoButton;

public class RouteAdd3RouteFragment extends RouteAdd3BaseFragment {

    @BindView(R.id.scroll_view) ScrollView mScrollView;
    @BindView(R.id.map_container) FrameLayout mMapContainer;
    RouteMapFragment mMapFragment;

    @BindView(R.id.autocomplete_list_view) AutoCompleteListView mAutoCompleteListView;
    @BindView(R.id.add_waypoint) IconTextView mBtnAddWaypoint;
    @BindView(R.id.btn_next) OtoButton mBtnNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.route_add_3_route__fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAutoCompleteListView.setHintFrom(getString(R.string._departure_address));
        mAutoCompleteListView.setHintTo(getString(R.string._arrival_address));

        mBtnAddWaypoint.setOnClickListener(v -> mAutoCompleteListView.addWaypoint(null, null));

        // Next stays off until a directions result shows both ends set and a route long enough.
        mBtnNext.setEnabled(false);
        mBtnNext.setOnClickListener(v -> {
            // mMapFragment is set only in onMapInitialized, and Next is enabled only from the
            // map's directions listener, so the map is loaded by the time this runs.
            OtoRoute route = mMapFragment.getRoute();
            mParent.getBuilderThere().setRoute(route);
            mParent.getBuilderBack().setRoute(route.clone().reverse());
            mParent.gotoNextStep(this);
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map is placed into map_container in the background and reported back through
        // onMapInitialized.
        attachMapAsync(R.id.map_container, RouteMapFragment.class, null, getResources().getInteger(R.integer.fragment_transition_anim_duration));
    }

    @Override
    public void onMapInitialized(SupportMapFragment mapFragment, GoogleMap googleMap) {
        super.onMapInitialized(mapFragment, googleMap);
        mMapFragment = (RouteMapFragment) mapFragment;
        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(false);

        // While a finger is on the map, the scroll view is told not to intercept, so drags pan the
        // map instead of scrolling the page.
        mMapFragment.setTouchListener(() -> mScrollView.requestDisallowInterceptTouchEvent(true));

        mMapFragment.setDirectionsListener(route -> {
            // Directions may arrive after the fragment is detached, when getResources would fail.
            if (!isAdded()) {
                return;
            }
            int minimumRouteDistance = getResources().getInteger(R.integer.min_route_distance_meters);
            boolean distanceOk = false;
            if (mAutoCompleteListView.size() >= 2 &&
                mAutoCompleteListView.get(0).isSet() &&
                mAutoCompleteListView.get(mAutoCompleteListView.size() - 1).isSet() &&
                route.getDistance() >= minimumRouteDistance) {
                distanceOk = true;
            }
            // The toast shows for any too-short route, while enabling the button also needs the
            // first and last entries set.
            if (route.getDistance() < minimumRouteDistance) {
                Toast.makeText(getContext(), R.string.directions_route_too_short, Toast.LENGTH_LONG).show();
            }
            mBtnNext.setEnabled(distanceOk);
        });

        mAutoCompleteListView.setAutoCompleteChangeListener(new AutoCompleteListView.AutoCompleteChangeListener() {
            // Every set, clear or remove sends the full current spot list to the map.
            private void onChange() {
                mMapFragment.setSpots(mAutoCompleteListView.getSpots());
            }

            @Override
            public void onSet(int index, Spots.Spot.SpotType spotType, String address, LatLng point) {
                onChange();
            }

            @Override
            public void onClear(int index, Spots.Spot.SpotType spotType) {
                onChange();
            }

            @Override
            public void onRemove(int index, Spots.Spot.SpotType spotType) {
                onChange();
            }

            @Override
            public void startChooseLocation(int id, String location) {
                Intent searchIntent = new Intent(getContext(), ChooseLocationActivity.class);
                searchIntent.putExtra(ChooseLocationFragment.KEY_LOCATION, location);
                // Fragment request codes must fit in 16 bits, so the entry id is reduced with
                // get16BitHashCode. The result comes back through onActivityResult.
                startActivityForResult(searchIntent, Base.get16BitHashCode(id));
            }

            @Override
            public void startChooseLocationMap(int id, LatLng point) {
                Intent searchIntent = new Intent(getContext(), ChooseLocationMapActivity.class);
                searchIntent.putExtra(ChooseLocationMapFragment.KEY_POINT, point);
                startActivityForResult(searchIntent, Base.get16BitHashCode(id));
            }

        });

        // restore previous data if returning
        OtoRoute route = mParent.getBuilderThere().getRoute();
        if (route != null) {
            // Departure and arrival are restored only when present.
            if (route.getPlaceA() != null) {
                mAutoCompleteListView.setAddress(-1, route.getPlaceNameA(), route.getPlaceA());
            }
            if (route.getPlaceB() != null) {
                mAutoCompleteListView.setAddress(-2, route.getPlaceNameB(), route.getPlaceB());
            }
            int counter = 0;
            // The list holds the two ends plus any waypoints, so waypoints are added until its
            // size minus 2 equals the route's count. For example, 2 waypoints and a list of size 2
            // add waypoint 0 and then waypoint 1, stopping at size 4.
            while (mAutoCompleteListView.size() - 2 < route.getWaypoints().size()) {
                OtoRoute.Waypoint waypoint = route.getWaypoints().get(counter++);
                mAutoCompleteListView.addWaypoint(waypoint.getAddress(), waypoint.getPoint());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result, including the location picks started above, is forwarded to the
        // list view.
        mAutoCompleteListView.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public RouteAdd3BaseFragment next() {
        // The step after the route is the term-type step.
        return new RouteAdd3TermTypeFragment();
    }

}
