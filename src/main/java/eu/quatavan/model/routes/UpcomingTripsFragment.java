/*
 * Shows the logged-in user's upcoming trips, either as a compact widget of 3 rows or as a full
 * list of 20 rows from an offset. It fetches them through the RoutesManager singleton and gets
 * them back in onLoad. onResume and onLogin call load. onLoad rebuilds the adapter of
 * UpcomingTripItem wrappers, shows or hides the empty state, and opens a depart dialog for each
 * trip whose item offers one. Open dialogs are tracked per route id and dropped as their results
 * reach onActivityResult; once none remain, the trips are reloaded and subscriptions synchronized.
 * Row taps open a context menu whose contents and actions are handed to the item.
 */
package eu.quatavan.model.routes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.RelativeLayout;

import eu.quatavan.R;
import eu.quatavan.RouteAddActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.model.routes.api.UpcomingTrips;
import eu.quatavan.model.session.OtoSession;

import java.util.List;

public class UpcomingTripsFragment extends BaseListFragment implements AdapterView.OnItemClickListener, RoutesManager.OnUpcomingTripsLoadListener {

    /**
     * Adapter whose rows are drawn by each UpcomingTripItem itself, so row layout lives in the
     * item and not here.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public class UpcomingRoutesListAdapter extends ArrayAdapter<UpcomingTripItem> {

        public UpcomingRoutesListAdapter(Context context) {

            super(context, 0);
        }

        /**
         * Passes the recycled view and parent straight to the item, which builds or reuses its own
         * row.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            UpcomingTripItem item = getItem(position);
            return item.getView(view, parent);
        }
    }

    /**
     * The canonical class name also prefixes the argument keys below, so they cannot clash with
     * keys set by other classes in the same Bundle.
     */
    private static final String TAG = UpcomingTripsFragment.class.getCanonicalName();

    public static final String BUNDLE_KEY_MODE = TAG + ".BUNDLE_KEY_MODE";
    public static final int MODE_ALL = 0;
    public static final int MODE_WIDGET = 1;

    public static final String BUNDLE_KEY_FLAG = TAG + ".BUNDLE_KEY_FLAG";
    /**
     * A bit flag, tested with a bitwise AND in onLoad; with it set, the whole fragment hides when
     * there are no trips instead of showing the empty-state panel.
     */
    public static final int FLAG_HIDE_WHEN_EMPTY = 0x01;

    /**
     * Page sizes passed to loadUpcomingTrips: MODE_ALL asks for 20 rows starting at mOffset,
     * MODE_WIDGET for the first 3.
     */
    private static int MODE_ALL_NUM_ROWS = 20;
    private static int MODE_WIDGET_NUM_ROWS = 3;

    /**
     * Maps route id to the depart dialog shown for it, so a reload never opens a second dialog for
     * the same route; entries leave in onActivityResult.
     */
    private SparseArray<DialogFragment> mOpenedDialogs = new SparseArray<>();

    private UpcomingRoutesListAdapter mAdapter;
    private RoutesManager mManager;
    private IconTextView mTitle;
    private int mFlags;
    private RelativeLayout mNoTripsContainer;
    private Button mBtnAddRoute;

    /**
     * Default used only when the fragment has no arguments at all.
     */
    private int mMode = MODE_WIDGET;
    private int mOffset = 0;

    public UpcomingTripsFragment() {

        mManager = RoutesManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If arguments exist but lack a key, Bundle.getInt returns 0, which means MODE_ALL and no
        // flags; this also overwrites any value given earlier through setFlags.
        if (getArguments() != null) {
            mMode = getArguments().getInt(BUNDLE_KEY_MODE);
            mFlags = getArguments().getInt(BUNDLE_KEY_FLAG);
        }

        View v = inflater.inflate(R.layout.upcoming_trips__fragment, container, false);

        mTitle = (IconTextView) v.findViewById(R.id.upcoming_title);
        mTitle.setText(MODE_WIDGET_NUM_ROWS == 1 ? R.string.upcoming_trip : R.string.upcoming_trips);
        mNoTripsContainer = (RelativeLayout) v.findViewById(R.id.upcoming_no_trips_container);
        // Kept hidden until onLoad knows whether any trips came back.
        mNoTripsContainer.setVisibility(View.GONE);

        mBtnAddRoute = (Button) mNoTripsContainer.findViewById(R.id.upcoming_no_trips_btn);
        mBtnAddRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), RouteAddActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter needs the activity as its context, so it is made here; onResume, onLoad and
        // onLogout all run later and rely on it existing.
        mAdapter = new UpcomingRoutesListAdapter(getActivity());
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);

        // Registering the list lets both long presses and the openContextMenu call in onItemClick
        // reach onCreateContextMenu with adapter position info.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {

        super.onResume();
        load();
    }

    public void load() {

        // While logged out nothing is requested, and the list keeps whatever it showed before.
        if (OtoSession.getInstance().isLogged()) {

            if (mMode == MODE_ALL) {

                setProgressBarVisibility(View.VISIBLE);
                mManager.loadUpcomingTrips(mOffset, MODE_ALL_NUM_ROWS, this);
            }
            else if (mMode == MODE_WIDGET) {

                setProgressBarVisibility(View.VISIBLE);
                mManager.loadUpcomingTrips(0, MODE_WIDGET_NUM_ROWS, this);
            }
        }
    }

    @Override
    public void onLoad(List<UpcomingTrips.UpcomingTrip> list, int foundRows) {

        // The answer can arrive after the fragment was detached, when getView and
        // getFragmentManager are no longer usable, so it is dropped.
        if (!isAdded()) {
            return;
        }

        setProgressBarVisibility(View.GONE);

        // clear still notifies the list; turning notify-on-change off before the adds batches
        // them, so the list redraws once at the explicit notifyDataSetChanged.
        mAdapter.clear();
        mAdapter.setNotifyOnChange(false);
        for (UpcomingTrips.UpcomingTrip route : list) {

            mAdapter.add(new UpcomingTripItem(this, route));
        }
        mAdapter.setNotifyOnChange(true);
        mAdapter.notifyDataSetChanged();

        // Example: with flags 0x01 and no trips the whole fragment view goes GONE; with flags 0
        // the no-trips panel with its add-route button becomes VISIBLE.
        if ((mFlags & FLAG_HIDE_WHEN_EMPTY) > 0) {

            getView().setVisibility(mAdapter.getCount() != 0 ? View.VISIBLE : View.GONE);
        }
        else {

            mNoTripsContainer.setVisibility(mAdapter.getCount() != 0 ? View.GONE : View.VISIBLE);
        }

        // Walks items from last to first and skips routes that already have a tracked dialog; each
        // new dialog gets a request code from Base.get16BitHashCode of its hash code, which
        // onActivityResult recomputes to find it.
        for (int index = mAdapter.getCount() - 1; index >= 0; --index) {

            UpcomingTripItem item = mAdapter.getItem(index);
            if (mOpenedDialogs.get(item.getIdRoute()) == null) {

                DialogFragment fragment = item.getDepartDialogIfAllowed();
                if (fragment != null) {

                    fragment.setTargetFragment(this, Base.get16BitHashCode(fragment.hashCode()));
                    fragment.show(getFragmentManager(), "upcoming_trip");

                    mOpenedDialogs.put(item.getIdRoute(), fragment);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // After removeAt the next entry shifts into the same slot, so index-- keeps it from being
        // skipped.
        for (int index = 0; index < mOpenedDialogs.size(); ++index) {

            DialogFragment fragment = mOpenedDialogs.valueAt(index);
            if (requestCode == Base.get16BitHashCode(fragment.hashCode())) {

                mOpenedDialogs.removeAt(index--);
            }
        }

        // Reloads only once every tracked dialog has reported back; if none were tracked, any
        // result triggers the reload.
        if (mOpenedDialogs.size() == 0) {

            load();
            SubscriptionsManager.getInstance().synchronizeSubscriptions(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A tap does not navigate; it opens the same context menu a long press would.
        getActivity().openContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        Log.d(TAG, "onCreateContextMenu: view=" + v.getId());

        // menuInfo is an AdapterContextMenuInfo because the menu was registered on the ListView,
        // and its position picks the item that fills the menu.
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        UpcomingTripItem upcoming = mAdapter.getItem(adapterInfo.position);
        upcoming.showOptionsContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu selections from other fragments in the activity also arrive here, so only
        // items in the upcoming-trip group are handled and the rest go to super.
        if (item.getGroupId() != R.id.menu_upcoming_group_id) {

            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        UpcomingTripItem upcoming = mAdapter.getItem(adapterInfo.position);
        return upcoming.onContextItemSelected(item);
    }

    /**
     * Takes effect only if set before onCreateView, and is replaced there whenever arguments are
     * present.
     */
    public void setFlags(int flags) {

        mFlags = flags;
    }

    @Override
    public void onLogin(OtoSession session) {

        super.onLogin(session);
        load();
    }

    @Override
    public void onLogout(OtoSession session) {

        super.onLogout(session);
        // Empties the list at once, since load does nothing while logged out.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }
}
