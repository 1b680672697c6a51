/*
 * Shows the logged-in user's upcoming carnet trips as a paged list, and opens a trip's details
 * when a row is tapped. A list-based adapter renders each trip into a row. An endless adapter
 * wrapping it asks the route manager for pages by offset and limit, and each result is appended to
 * the inner adapter. Loading starts once the activity exists and again on login, but only when the
 * session is logged in to a carnet. Logout empties the list and bumps a generation counter so that
 * page responses still in flight are dropped.
 */
package eu.quatavan.model.carnet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import eu.quatavan.R;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.lib.listview.BaseEndlessAdapter;
import eu.quatavan.model.route.RouteDetailsFragment;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.route.UpcomingTrip;
import eu.quatavan.rest.model.route.UpcomingTripRoute;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.widget.UrlImageView;

public class CarnetUpcomingTripsFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener {

    private static final String TAG =
            "eu.quatavan.model.carnet.CarnetUpcomingTripsFragment";

    private CarnetUpcomingRoutesEndlessAdapter mEndlessAdapter;
    private CarnetUpcomingRoutesListAdapter mAdapter;

    private RouteManager mManager = RouteManager.getInstance();

    /**
     * Incremented on each logout; a page request remembers the value it started with, and its
     * result is discarded if the value has changed since.
     */
    private int mSessionGeneration;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.carnet_upcoming_routes__fragment,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new CarnetUpcomingRoutesListAdapter();
        // The endless adapter wraps the row adapter converted for this list view and is what the
        // list actually shows, while the rows themselves live in mAdapter.
        mEndlessAdapter =  new CarnetUpcomingRoutesEndlessAdapter(
                UniversalConverterFactory.create(mAdapter, getListView()),
                false);

        setListAdapter(mEndlessAdapter);

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading waits until here because load needs the activity for the title and the endless
        // adapter created in onViewCreated.
        load();
    }

    public void load() {
        OtoPreferences.User user = OtoSession.getInstance().getUser();

        // Without a logged session that is also in a carnet, nothing is requested, and the title
        // and list stay as they were.
        if (OtoSession.getInstance().isLogged() &&
                user.isLoggedInCarnet()) {
            getActivity().setTitle(getString(R.string.carnet_upcoming_title,
                    user.getCarnet().nameGenitive));

            // Resetting and restarting the endless adapter makes paging begin again; the rows in
            // mAdapter are replaced when the page with offset zero arrives.
            mEndlessAdapter.reset();
            mEndlessAdapter.restartAppending();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the trip by position in the row adapter and hands its id to
        // RouteDetailsActivity under the route id key.
        UpcomingTrip upcomingTrip = mAdapter.get(position);

        Intent intent = new Intent(getActivity(), RouteDetailsActivity.class);
        intent.putExtra(RouteDetailsFragment.KEY_ROUTE_ID, upcomingTrip.getId());
        startActivity(intent);
    }

    @Override
    public void onLogin(OtoSession session) {
        super.onLogin(session);

        load();
    }

    @Override
    public void onLogout(OtoSession session) {
        super.onLogout(session);

        // Bumping the generation before clearing means any page still loading for the old session
        // cannot refill the emptied list.
        mSessionGeneration++;
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    private class CarnetUpcomingRoutesEndlessAdapter extends BaseEndlessAdapter {

        public CarnetUpcomingRoutesEndlessAdapter(ListAdapter adapter,
                                                  boolean keepOnAppending) {
            super(adapter, keepOnAppending);
        }

        @Override
        protected void cacheInBackground(int offset, int limit) {
            // Example: a request issued at generation 3 whose answer comes after a logout
            // (generation 4) is ignored, as is any answer that arrives after the fragment is
            // detached.
            final int generation = mSessionGeneration;
            mManager.loadCarnetUpcomingRoutes(offset, limit, (list, count) -> {
                if (!isAdded() || generation != mSessionGeneration)
                    return;

                // The first page replaces the current rows; later pages are appended, and count is
                // handed to onDataReady.
                if (offset == 0)
                    mAdapter.clear();

                mAdapter.addAll(list);
                onDataReady(count);
            });
        }
    }

    class CarnetUpcomingRoutesListAdapter
            extends ListBasedAdapter<UpcomingTrip, CarnetUpcomingRoutesListAdapter.ViewHolder> {

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateView(parent, R.layout.carnet_upcoming_routes__item);
            return new ViewHolder(view);
        }

        @Override
        protected void onBindViewHolder(ViewHolder holder, UpcomingTrip item, int position) {
            // Every item must be an UpcomingTripRoute; other UpcomingTrip types would fail this
            // cast.
            UpcomingTripRoute carnetTrip = (UpcomingTripRoute)item;
            UpcomingTrip.UpcomingRoute route = carnetTrip.route;

            holder.userphoto.load(route.driver.pictureUrl);
            holder.username.setText(route.driver.display);

            // PERSON rows get the passenger text and UNDEFINED and VEHICLE rows the driver text;
            // any other type clears the field so a recycled row keeps no old text.
            switch (route.type) {
                case PERSON:
                    holder.typeDescription.setText(getString(R.string.carnet_upcoming_type_description_passenger));
                    break;
                case UNDEFINED:
                case VEHICLE:
                    holder.typeDescription.setText(getString(R.string.carnet_upcoming_type_description_driver));
                    break;
                default:
                    holder.typeDescription.setText(null);
                    break;
            }
            // Start and end addresses each get a 20 dp map marker on the left, green for the start
            // and red for the end, with 5 dp between icon and text.
            IconDrawable startArrow = new IconDrawable(holder.getContext(), OtoIcons.oto_map_marker)
                    .colorRes(R.color.text_green)
                    .sizeDp(20);
            holder.relationFrom.setCompoundDrawablesWithIntrinsicBounds(startArrow, null, null, null);
            holder.relationFrom.setCompoundDrawablePadding(DisplayHelper.dip(5));
            IconDrawable endArrow = new IconDrawable(holder.getContext(), OtoIcons.oto_map_marker)
                    .colorRes(R.color.text_red)
                    .sizeDp(20);
            holder.relationTo.setCompoundDrawablesWithIntrinsicBounds(endArrow, null, null, null);
            holder.relationTo.setCompoundDrawablePadding(DisplayHelper.dip(5));
            holder.relationFrom.setText(Address.getDecoratedLocation(item.getAddressFrom().getAddress()));
            holder.relationTo.setText(Address.getDecoratedLocation(item.getAddressTo().getAddress()));

            // The trip start supplies both the date, wrapped in the term date string, and the time
            // shown separately.
            holder.termDate.setText(getString(R.string.carnet_upcoming_term_date,
                    route.trip.start.format(DateUtils.Format.OTO_DATE)));
            holder.termTime.setText(route.trip.start
                    .format(DateUtils.Format.OTO_TIME));
        }

        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {

            @BindView(R.id.carnet_upcoming_container)
            RelativeLayout container;

            @BindView(R.id.carnet_upcoming_userphoto)
            UrlImageView userphoto;

            @BindView(R.id.carnet_upcoming_username)
            TextView username;

            @BindView(R.id.carnet_upcoming_type_description)
            TextView typeDescription;

            @BindView(R.id.carnet_upcoming_relation_from)
            TextView relationFrom;

            @BindView(R.id.carnet_upcoming_relation_to)
            TextView relationTo;

            @BindView(R.id.carnet_upcoming_term_date)
            TextView termDate;

            @BindView(R.id.carnet_upcoming_term_time)
            TextView termTime;

            ViewHolder(View view) {
                super(view);
                // Binding fills the annotated fields from the row view via the
                // ViewHolder_ViewBinding class for this holder.
                ButterKnife.bind(this, view);
            }
        }
    }
}
