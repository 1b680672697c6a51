/*
 * Fills the view fields of a RideDayFragment from a source view hierarchy by resource id, and
 * nulls them again on unbind. The constructor runs each lookup in turn, requiring the id to exist
 * and casting to the declared type. A layout that lacks a listed id, or gives it another class,
 * therefore fails during binding. unbind drops its target reference first and then clears every
 * field, so the fragment holds no views afterwards. A second call throws.
 */
package eu.quatavan.model.ride;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.IconTextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.PageIndicator;

import eu.quatavan.R;
import eu.quatavan.widget.IntervalTextView;

import pl.tajchert.sample.DotsTextView;

public class RideDayFragment_ViewBinding implements Unbinder {
  private RideDayFragment target;

  /**
   * Every id is searched under source, so source must be a root that contains all the listed
   * views.
   */
  public RideDayFragment_ViewBinding(RideDayFragment target, View source) {
    this.target = target;

    target.mCoordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinator'", CoordinatorLayout.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mStatus = Utils.findRequiredViewAsType(source, R.id.ride_status, "field 'mStatus'", IconTextView.class);
    // Unlike the other lookups, this one has no type cast, so any view class under this id is
    // accepted as a plain View.
    target.mTopShadow = Utils.findRequiredView(source, R.id.ride_status_shadow, "field 'mTopShadow'");
    target.mMapContainer = Utils.findRequiredViewAsType(source, R.id.ride_map_fragment, "field 'mMapContainer'", FrameLayout.class);
    target.mLoader = Utils.findRequiredViewAsType(source, R.id.loader, "field 'mLoader'", FrameLayout.class);
    target.mMapPager = Utils.findRequiredViewAsType(source, R.id.map_view_pager, "field 'mMapPager'", ViewPager.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.map_pager_indicator, "field 'mIndicator'", PageIndicator.class);
    // The recenter button is a Material FloatingActionButton. The three menu entries below use the
    // clans library class of the same simple name, hence their fully qualified names.
    target.mBtnRecenter = Utils.findRequiredViewAsType(source, R.id.map_recenter, "field 'mBtnRecenter'", FloatingActionButton.class);
    target.mSlidingLayout = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'mSlidingLayout'", SlidingUpPanelLayout.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecycler'", RecyclerView.class);
    target.mDragView = Utils.findRequiredViewAsType(source, R.id.drag_view, "field 'mDragView'", ViewGroup.class);
    target.mDragViewHandle = Utils.findRequiredViewAsType(source, R.id.drag_view_container, "field 'mDragViewHandle'", ViewGroup.class);
    target.mDragViewTitle = Utils.findRequiredViewAsType(source, R.id.drag_view_title, "field 'mDragViewTitle'", IntervalTextView.class);
    target.mDragViewTitleDots = Utils.findRequiredViewAsType(source, R.id.drag_view_title_dots, "field 'mDragViewTitleDots'", DotsTextView.class);
    // The map alert bar is bound as a DropdownLoadingToast, so the layout must declare that class
    // under this id.
    target.mMapAlert = Utils.findRequiredViewAsType(source, R.id.ride_map_alert, "field 'mMapAlert'", DropdownLoadingToast.class);
    target.mFabMenu = Utils.findRequiredViewAsType(source, R.id.fab_menu, "field 'mFabMenu'", FloatingActionMenu.class);
    target.mBtnNotGoing = Utils.findRequiredViewAsType(source, R.id.menu_not_going, "field 'mBtnNotGoing'", com.github.clans.fab.FloatingActionButton.class);
    target.mBtnChangeType = Utils.findRequiredViewAsType(source, R.id.menu_change_type, "field 'mBtnChangeType'", com.github.clans.fab.FloatingActionButton.class);
    target.mBtnChangeTime = Utils.findRequiredViewAsType(source, R.id.menu_change_time, "field 'mBtnChangeTime'", com.github.clans.fab.FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    RideDayFragment target = this.target;
    // Reaching here with target already null means unbind ran before.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared in the order they were bound. After this, fragment code touching any of
    // them sees null.
    target.mCoordinator = null;
    target.mAppBarLayout = null;
    target.mToolbar = null;
    target.mStatus = null;
    target.mTopShadow = null;
    target.mMapContainer = null;
    target.mLoader = null;
    target.mMapPager = null;
    target.mIndicator = null;
    target.mBtnRecenter = null;
    target.mSlidingLayout = null;
    target.mSwipeRefreshLayout = null;
    target.mRecycler = null;
    target.mDragView = null;
    target.mDragViewHandle = null;
    target.mDragViewTitle = null;
    target.mDragViewTitleDots = null;
    target.mMapAlert = null;
    target.mFabMenu = null;
    target.mBtnNotGoing = null;
    target.mBtnChangeType = null;
    target.mBtnChangeTime = null;
  }
}
