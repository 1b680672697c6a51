/*
 * Shows the signed-in user's upcoming trips in a list fed by an endless adapter that wraps a plain
 * UpcomingTripsAdapter, and in widget mode caps the list at MODE_WIDGET_NUM_ROWS rows.
 * onCreateView reads mode and flags from the arguments and builds the views, and onActivityCreated
 * then wires both adapters, the empty view and the context menu, so it depends on the views
 * already existing. A resume, a login or a finished dialog result calls load, which clears the
 * adapter and starts fetching again. Tapping a row opens its context menu, and both building and
 * handling that menu are passed to the UpcomingTripItem at that position.
 */
package eu.quatavan.model.route;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import eu.quatavan.R;
import eu.quatavan.RouteAddActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.model.session.OtoSession;

public class UpcomingTripsFragment extends BaseListFragment
    implements AdapterView.OnItemClickListener, UpcomingTripItem.ReloadCallback {
  public static final int MODE_ALL = 0;
  public static final int MODE_WIDGET = 1;

  public static final String KEY_MODE = UpcomingTripsFragment.class.getCanonicalName() + ".KEY_MODE";
  public static final String KEY_FLAG = UpcomingTripsFragment.class.getCanonicalName() + ".KEY_FLAG";
  public static final int FLAG_HIDE_WHEN_EMPTY = 1;

  private static final String TAG = UpcomingTripsFragment.class.getCanonicalName();
  private static int MODE_ALL_NUM_ROWS = 20;
  private static int MODE_WIDGET_NUM_ROWS = 3;

  /**
   * Dialogs whose results are still awaited. onActivityResult drops each entry whose hashCode,
   * reduced by Base.get16BitHashCode, equals the request code.
   */
  private SparseArray<DialogFragment> mOpenedDialogs = new SparseArray<>();
  private UpcomingTripsAdapter mAdapter;
  private UpcomingTripsAdapter.UpcomingTripsEndlessAdapter mEndlessAdapter;
  /**
   * Without arguments the fragment stays in widget mode. Arguments that lack KEY_MODE read as 0,
   * which is MODE_ALL.
   */
  private int mMode = MODE_WIDGET;
  private int mFlags;
  private IconTextView mTitle;
  private RelativeLayout mNoTripsContainer;
  private Button mBtnAddRoute;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (getArguments() != null) {
      mMode =getArguments().getInt(KEY_MODE);
      mFlags = getArguments().getInt(KEY_FLAG);
    }

    View root = inflater.inflate(R.layout.upcoming_trips__fragment, container, false);
    mTitle = root.findViewById(R.id.upcoming_title);
    // The singular title is chosen only when the widget row cap is 1. With the cap of 3 the plural
    // string shows in either mode.
    mTitle.setText(MODE_WIDGET_NUM_ROWS == 1 ? R.string.upcoming_trip : R.string.upcoming_trips);

    mNoTripsContainer = root.findViewById(R.id.upcoming_no_trips_container);
    mNoTripsContainer.setVisibility(View.GONE);
    mBtnAddRoute = mNoTripsContainer.findViewById(R.id.upcoming_no_trips_btn);
    mBtnAddRoute.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), RouteAddActivity.class);
        startActivity(intent);
      }
    });

    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mAdapter = new UpcomingTripsAdapter(getActivity());
    mEndlessAdapter = new UpcomingTripsAdapter.UpcomingTripsEndlessAdapter(getActivity(), this, mAdapter, false);
    // With no trips the list is empty and shows the container with the add-route button.
    mEndlessAdapter.setShowEmptyView(false);
    getListView().setAdapter(mEndlessAdapter);
    getListView().setEmptyView(mNoTripsContainer);
    getListView().setOnItemClickListener(this);
    // Registering the list makes onCreateContextMenu receive an AdapterContextMenuInfo holding the
    // row position.
    registerForContextMenu(getListView());
  }

  @Override
  public void onResume() {
    super.onResume();
    load();
  }

  public void load() {
    // Nothing loads while logged out. onLogin calls this method again once a session exists.
    if (OtoSession.getInstance().isLogged()) {
      switch (mMode) {
        case MODE_ALL:
          // MODE_ALL leaves the endless adapter's limit as it is.
          break;

        case MODE_WIDGET:
          mEndlessAdapter.setMaxLimit(MODE_WIDGET_NUM_ROWS);
          break;
      }

      // reset clears the loaded rows and restartAppending fetches again from the start, so a
      // repeated load never duplicates rows.
      mEndlessAdapter.reset();
      mEndlessAdapter.restartAppending();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Decrementing i after removeAt is needed because the later entries shift down by one. Without
    // it the next entry would be skipped.
    for (int i = 0 ; i < mOpenedDialogs.size(); i++) {
      if (requestCode == Base.get16BitHashCode(mOpenedDialogs.valueAt(i).hashCode())) {
        mOpenedDialogs.removeAt(i);
        i--;
      }
    }

    // With two dialogs open, the first result does not trigger a reload and the second one does.
    // When nothing is tracked, any result reloads.
    if (mOpenedDialogs.size() == 0) {
      load();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // A plain tap opens the same context menu as a long press.
    getActivity().openContextMenu(view);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    Log.d(TAG, "onCreateContextMenu: view=" + v.getId());
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The menu position indexes the inner adapter, and the item at that position builds its own
    // options.
    UpcomingTripItem item = mAdapter.getItem(info.position);
    item.showOptionsContextMenu(getActivity(), menu, v, menuInfo);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Only items in the upcoming-trip group go to the trip item. Every other group falls through
    // to the default handling.
    if (item.getGroupId() != R.id.menu_upcoming_group_id) {
      return super.onContextItemSelected(item);
    } else {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      UpcomingTripItem upcomingItem = mAdapter.getItem(info.position);
      return upcomingItem.onContextItemSelected(item);
    }
  }

  /**
   * onCreateView overwrites this value with KEY_FLAG whenever arguments are set, and a missing key
   * there gives 0.
   */
  public void setFlags(int flags) {
    this.mFlags = flags;
  }

  @Override
  public void reload() {
    mEndlessAdapter.reset();
    mEndlessAdapter.restartAppending();
  }

  @Override
  public void onLogin(OtoSession session) {
    super.onLogin(session);
    load();
  }

  @Override
  public void onLogout(OtoSession session) {
    super.onLogout(session);
    // Clearing the inner adapter and notifying it removes the previous user's rows at once.
    mAdapter.clear();
    mAdapter.notifyDataSetChanged();
  }
}
