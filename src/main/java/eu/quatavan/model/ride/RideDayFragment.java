/*
 * Shows one ride day: a list of commuters and waiting reservations, plus a sliding-up map panel
 * with the route, a pager of rider cards and the driver's live position. load stores a fetched
 * ride, and configureLayout rebuilds the title, FAB menu, lists and route from it. The route's
 * directions feed a server trip plan, which fills in each point's arrival and departure times.
 * MQTT pushes, the ACTION_REFRESH broadcast, dialog results and cancel/restore calls all lead to
 * refresh, which asks the subclass's getRide to fetch the ride again. The map is drawn lazily on
 * panel expansion, and UserPositionMonitor, created once the map attaches, tracks the driver while
 * the map is open.
 */
package eu.quatavan.model.ride;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.TextView;
import android.widget.Toast;
import eu.quatavan.widget.WrapContentViewPager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.joanzapata.iconify.BitmapIconDrawable;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.PagerAdapterConverter;
import com.raizlabs.universaladapter.converter.UniversalAdapter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.PageIndicator;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.Common;
import eu.quatavan.lib.Showcase;
import eu.quatavan.lib.recycler.MergeRecyclerAdapter;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.maps.LatLngInterpolator;
import eu.quatavan.maps.MapHelper;
import eu.quatavan.maps.MarkerAnimation;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.model.conversation.ConversationFragment;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.ride.dialog.ChangeRoleDialogFragment;
import eu.quatavan.model.ride.dialog.ChangeTimeDialogFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.user.PositionManager;
import eu.quatavan.mqtt.MqttMessage;
import eu.quatavan.mqtt.api.MqttPositionPush;
import eu.quatavan.mqtt.api.MqttReservationStatusChangePush;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.Vehicle;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.model.ride.RideDay;
import eu.quatavan.rest.model.ride.TripStatus;
import eu.quatavan.rest.model.user.UserPositionStatus;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.CommonListHeader;
import eu.quatavan.widget.IntervalTextView;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.tajchert.sample.DotsTextView;

import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

public abstract class RideDayFragment extends BaseToolbarFragment implements
    View.OnClickListener,
    BaseFragment.OnBackPressedFragment,
    PopupMenu.OnMenuItemClickListener,
    RideAdapter.RideUserAdapter.AdapterInterface,
    RideAdapter.OnClickListener,
    OtoSession.MqttCallback {
  private static final String TAG = RideDayFragment.class.getCanonicalName();
  /**
   * Argument flag read by configureLayout: when true, the panel is posted to EXPANDED instead of
   * COLLAPSED on the first layout of a ride.
   */
  public static final String KEY_GOTO_MAP = RideDayFragment.class.getCanonicalName() + ".KEY_GOTO_MAP";
  /**
   * Broadcast action sent by invalidate and caught by mReceiver, which then calls refresh.
   */
  public static final String ACTION_REFRESH = RideDayFragment.class.getCanonicalName() + ".ACTION_REFRESH";
  /**
   * Prefix for a per-user preference key; the user id is appended, as in prefix + 42, to remember
   * that an install request was already sent to that user.
   */
  private static final String KEY_USER_POKED = RideDayFragment.class.getCanonicalName() + ".KEY_USER_POKED_";

  /**
   * All commuter popup items share this group id; the item ids below only need to be distinct from
   * each other, and they are matched in onCommuterPopupMenuItemClick.
   */
  private static final int MENU_RIDE_GROUP = 1;
  private static final int MENU_ITEM_CONVERSATION = 1001;
  private static final int MENU_ITEM_CALL = 2001;
  private static final int MENU_ITEM_RESERVATION_DETAILS = 3001;
  private static final int MENU_ITEM_RESERVATION_CANCEL = 4001;
  private static final String DATE_FORMAT = "EEE, d MMM";

  /**
   * Main-thread handler used to post panel state changes until after layout, and to time the
   * position-availability alert.
   */
  final Handler mHandler = new Handler(Looper.getMainLooper());
  SharedPreferences mPreferences;

  /**
   * Stored as the tag of mBtnNotGoing by configureLayout, so one button can switch between
   * cancelling and restoring the trip.
   */
  private enum ActionBtnAction {CANCEL_TRIP, RESTORE_TRIP}

  @BindView(R.id.coordinator)
  CoordinatorLayout mCoordinator;
  @BindView(R.id.appbar)
  AppBarLayout mAppBarLayout;
  @BindView(R.id.toolbar)
  Toolbar mToolbar;

  @BindView(R.id.loader)
  FrameLayout mLoader;
  @BindView(R.id.ride_map_alert)
  DropdownLoadingToast mMapAlert;

  @BindView(R.id.recycler_view)
  RecyclerView mRecycler;

  @BindView(R.id.ride_map_fragment)
  FrameLayout mMapContainer;
  /**
   * Set by onMapAttached and read by the drawer, monitor and route callbacks, so map work before
   * the map attaches would have no target.
   */
  GoogleMapFragment mMapFragment;
  /**
   * True once markers and the route have been drawn for the current ride; refresh and
   * onMapAttached reset it so that the next map entry redraws.
   */
  boolean mMapInitialized;

  @BindView(R.id.map_view_pager)
  ViewPager mMapPager;
  @BindView(R.id.map_pager_indicator)
  PageIndicator mIndicator;

  @BindView(R.id.sliding_layout)
  SlidingUpPanelLayout mSlidingLayout;
  @BindView(R.id.drag_view)
  ViewGroup mDragView;
  @BindView(R.id.drag_view_container)
  ViewGroup mDragViewHandle;
  @BindView(R.id.drag_view_title)
  IntervalTextView mDragViewTitle;
  @BindView(R.id.drag_view_title_dots)
  DotsTextView mDragViewTitleDots;
  @BindView(R.id.ride_status)
  IconTextView mStatus;
  @BindView(R.id.ride_status_shadow)
  View mTopShadow;

  @BindView(R.id.swipe_refresh)
  SwipeRefreshLayout mSwipeRefreshLayout;

  @BindView(R.id.fab_menu)
  FloatingActionMenu mFabMenu;
  @BindView(R.id.menu_not_going)
  FloatingActionButton mBtnNotGoing;
  @BindView(R.id.menu_change_type)
  FloatingActionButton mBtnChangeType;
  @BindView(R.id.menu_change_time)
  FloatingActionButton mBtnChangeTime;
  @BindView(R.id.map_recenter)
  com.google.android.material.floatingactionbutton.FloatingActionButton mBtnRecenter;

  /**
   * The commuter and waiting adapters each have a RecyclerView converter, and the converters are
   * what the merge adapter and headers hold.
   */
  RideAdapter.RideCommuterAdapter mCommuterAdapter;
  RideAdapter.RecyclerViewRideCommuterAdapterConverter mCommuterAdapterConverter;
  CommonListHeader mCommuterHeader;
  RideAdapter.RideReservationAdapter mWaitingAdapter;
  RideAdapter.RecyclerViewReservationAdapterConverter mWaitingAdapterConverter;
  CommonListHeader mWaitingHeader;

  /**
   * The host activity, cast in onAttach; it receives navigation to reservation screens.
   */
  RequestNextFragmentListener mRequestNextListener;

  OtoRoute mRoute = new OtoRoute();
  RideMapDrawer mDrawer = new RideMapDrawer();

  RideMapPagerAdapter mMapPagerAdapter;
  RideMapPagerAdapterConverter mMapPagerAdapterConverter;
  FrameLayout mBottomPlaceHolder;

  /**
   * Null until the first load; most methods return early while it is null.
   */
  RideDay mRide;
  /**
   * Snapshot of the logged-in user taken when the fragment is constructed; its idUser decides the
   * "me" checks throughout.
   */
  OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();
  /**
   * List scroll state saved before leaving for another screen, and restored when the recycler
   * first receives its adapter.
   */
  Parcelable mListState;

  MergeRecyclerAdapter mMergeAdapter;
  UserPositionMonitor mPositionMonitor;

  /**
   * Records that a refresh was asked for while no ride was loaded or the fragment was detached;
   * load clears it.
   */
  boolean mInvalidate = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host must implement RequestNextFragmentListener; otherwise attach fails with a
      // ClassCastException that names the context.
      mRequestNextListener = (RequestNextFragmentListener) context;
    } catch (ClassCastException ex) {
      throw new ClassCastException(context.toString() + " must implement RequestNextFragmentListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    // Registered in onCreate and removed in onDestroy, so pushes and broadcasts can arrive while
    // the view is gone; the handlers guard on mRide and isAdded.
    OtoSession.getInstance().addCallback(this, MqttReservationStatusChangePush.class);
    OtoSession.getInstance().addCallback(this, MqttPositionPush.class);
    getContext().registerReceiver(mReceiver, new IntentFilter(ACTION_REFRESH));
  }

  BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "onReceive: action=" + intent.getAction());
      // Only ACTION_REFRESH is registered, so in practice every delivered intent triggers refresh.
      if (intent.getAction().equals(ACTION_REFRESH)) {
        refresh();
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    View root = inflater.inflate(R.layout.ride_day__fragment, container, false);
    ButterKnife.bind(this, root);
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    mRecycler.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // The map fragment is attached asynchronously into the map container with its shadow turned
    // off, and the fragment transition duration is passed along; onMapAttached below receives the
    // result.
    attachMapAsync(R.id.ride_map_fragment, GoogleMapFragment.class, BundleUtils.create().put(GoogleMapFragment.KEY_SHADOW, false).get(),
        getResources().getInteger(R.integer.fragment_transition_anim_duration));

    mMapPagerAdapter = new RideMapPagerAdapter();

    IconDrawable btnCancelDrawable = new BitmapIconDrawable(getContext(), FontAwesomeIcons.fa_close)
        .colorRes(R.color.white)
        .sizeDp(24);
    mBtnNotGoing.setImageDrawable(btnCancelDrawable);
    mBtnNotGoing.setOnClickListener(this);
    IconDrawable btnChangeTypeDrawable = new BitmapIconDrawable(getContext(), FontAwesomeIcons.fa_refresh)
        .colorRes(R.color.white)
        .sizeDp(24);
    mBtnChangeType.setImageDrawable(btnChangeTypeDrawable);
    mBtnChangeType.setOnClickListener(this);
    IconDrawable btnChangeTimeDrawable = new BitmapIconDrawable(getContext(), FontAwesomeIcons.fa_clock_o)
        .colorRes(R.color.white)
        .sizeDp(24);
    mBtnChangeTime.setImageDrawable(btnChangeTimeDrawable);
    mBtnChangeTime.setOnClickListener(this);

    // Rows count as active while no ride is loaded or while the ride's route is active.
    mCommuterAdapter = new RideAdapter.RideCommuterAdapter(position -> mRide == null || mRide.isRouteActive(false), this);
    mCommuterAdapterConverter = new RideAdapter.RecyclerViewRideCommuterAdapterConverter(mCommuterAdapter);
    mWaitingAdapter = new RideAdapter.RideReservationAdapter(this);
    mWaitingAdapterConverter = new RideAdapter.RecyclerViewReservationAdapterConverter(mWaitingAdapter);

    mCommuterHeader = new CommonListHeader(getActivity());
    mCommuterHeader.setTitle(getString(R.string.commuters));
    mCommuterHeader.setEmpty(getString(R.string.commuters_empty_text));
    // The commuters header always shows, and shows its empty text when there are no commuters; the
    // waiting header below hides entirely when the list is empty.
    mCommuterHeader.bindToAdapter(mCommuterAdapterConverter, CommonListHeader.Mode.ALWAYS_VISIBLE);

    mWaitingHeader = new CommonListHeader(getActivity());
    mWaitingHeader.setTitleMarginDp(null, 30, null, null);
    mWaitingHeader.setTitle(getString(R.string.waiting_reservations));
    mWaitingHeader.setEmpty(getString(R.string.waiting_reservations_empty_text));
    mWaitingHeader.bindToAdapter(mWaitingAdapterConverter, CommonListHeader.Mode.HIDE_WHEN_EMPTY);

    mBottomPlaceHolder = new FrameLayout(getContext());
    mBottomPlaceHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) resDpToPx(R.dimen.ride_drag_view_panel_height)));

    // Insertion order fixes the global positions: commuters header, commuter rows, waiting header,
    // waiting rows. onClick maps a global position back to its adapter and local index.
    mMergeAdapter = new MergeRecyclerAdapter();
    mMergeAdapter.addView(mCommuterHeader);
    mMergeAdapter.addAdapter(mCommuterAdapterConverter);
    mMergeAdapter.addView(mWaitingHeader);
    mMergeAdapter.addAdapter(mWaitingAdapterConverter);

    setFabMenuAnimations();
    // The FAB menu stays hidden until configureLayout sees a non-expired ride.
    mFabMenu.hideMenu(false);

    // The panel stays hidden until configureLayout posts COLLAPSED or EXPANDED for the first ride.
    mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
  }

  void setFabMenuAnimations() {
    // The menu button slides in from 60dp to the right over 200ms with deceleration; the hide
    // animation below is the mirror image, with acceleration.
    TranslateAnimation animInFromRight = new TranslateAnimation(dpToPx(60), 0, 0, 0);
    animInFromRight.setDuration(200);
    animInFromRight.setInterpolator(new DecelerateInterpolator(2.0f));
    mFabMenu.setMenuButtonShowAnimation(animInFromRight);

    TranslateAnimation animOutToLeft = new TranslateAnimation(0, dpToPx(60), 0, 0);
    animOutToLeft.setDuration(200);
    animOutToLeft.setInterpolator(new AccelerateInterpolator(2.0f));
    mFabMenu.setMenuButtonHideAnimation(animOutToLeft);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mRecycler.addOnScrollListener(mScrollListener);
    mSlidingLayout.addPanelSlideListener(mPanelSlideListener);
    mFabMenu.setClosedOnTouchOutside(true);
    // A pull-to-refresh gesture goes through the same refresh path as pushes and broadcasts.
    mSwipeRefreshLayout.setOnRefreshListener(this::refresh);

    // The converter wraps the list adapter for the ViewPager and remembers instantiated pages for
    // WrapContentViewPager.
    mMapPagerAdapterConverter = new RideMapPagerAdapterConverter(mMapPagerAdapter, mMapPager);
    mMapPager.setAdapter(mMapPagerAdapterConverter);
    mMapPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Selecting another rider card re-centres the map on that rider's pickup, or on the pickup
        // and the driver.
        mPositionMonitor.zoom();
      }
    });
    mIndicator.setViewPager(mMapPager);

    Log.d(TAG, "savedInstanceState=" + savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.d(TAG, "onSaveInstanceState=" + outState);
  }

  /**
   * Slides the bottom drag view down, up to the height of its handle, while the list scrolls
   * toward its end, and slides it back when scrolling the other way or when the end is reached.
   * mSumDy accumulates the gesture's total movement, which is applied again when the scroll
   * settles or stops and reset once idle.
   */
  RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
    private int mSumDy;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      // Panel dragging is disabled while the list moves, so a list fling cannot also drag the
      // panel.
      mSlidingLayout.setTouchEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
      if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
        scroll(mSumDy);
      }
      if (newState == RecyclerView.SCROLL_STATE_IDLE)
        mSumDy = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      mSumDy += dy;
      scroll(dy);
    }

    void scroll(int dy) {
      // At the list end every movement counts as upward: dy = 12 becomes -12, so the drag view
      // slides back into view.
      if (reverseOnBottom() >= 0)
        dy = Math.abs(dy) * -1;

      // Translation is clamped to [0, handle height]. Example: handle 56, current 50, dy 20, so ty
      // = min(20, 6) = 6 and the result is 56.
      int maxTy = mDragViewHandle.getHeight();
      int currTy = (int) ViewCompat.getTranslationY(mDragView);
      if (dy > 0 && currTy < maxTy) {
        int ty = Math.min(dy, maxTy - currTy);
        ViewCompat.setTranslationY(mDragView, currTy + ty);
      } else if (dy < 0 && currTy > 0) {
        int ty = Math.min(Math.abs(dy), currTy);
        ViewCompat.setTranslationY(mDragView, currTy - ty);
      }
    }

    // Returns how far the last visible child's bottom sits below the recycler's bottom edge when
    // the last adapter item is visible, otherwise -1. Example: child bottom 1210 and recycler
    // height 1200 give 10.
    int reverseOnBottom() {
      LinearLayoutManager layoutManager = (LinearLayoutManager) mRecycler.getLayoutManager();
      int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
      if (lastVisibleItem == layoutManager.getItemCount() - 1) {
        View child = mRecycler.getChildAt(mRecycler.getChildCount() - 1);
        int childBottom = layoutManager.getDecoratedTop(child) + layoutManager.getDecoratedMeasuredHeight(child);
        int bottom = mRecycler.getMeasuredHeight();
        return childBottom - bottom;
      }
      return -1;
    }
  };

  SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
    // Between 75% and 95% panel offset, the status line and its shadow fade out linearly.
    private static final float THRESHOLD_START = 0.75f,
        THRESHOLD_END = 0.95f;
    boolean mStatusShown = true;

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
      Log.d(TAG, "onPanelSlide: offset=" + slideOffset);

      //restore bottom drag layout
      if (slideOffset > 0.1f && ViewCompat.getTranslationY(mDragView) > 0) {
        ViewCompat.setTranslationY(mDragView, 0f);
      }

      //hide status view
      if (slideOffset >= THRESHOLD_START && slideOffset <= THRESHOLD_END) {
        // Example: offset 0.85 gives alpha = 1 - (0.10 / 0.20) = 0.5.
        float alpha = 1 - ((slideOffset - THRESHOLD_START) / (THRESHOLD_END - THRESHOLD_START));
        ViewCompat.setAlpha(mStatus, alpha);
        ViewCompat.setAlpha(mTopShadow, alpha);
      }
      // A fast slide can skip the fade range, so crossing either threshold snaps alpha to 0 or 1;
      // mStatusShown makes each snap happen once per crossing.
      if (slideOffset > THRESHOLD_END && mStatusShown) {
        ViewCompat.setAlpha(mStatus, 0);
        ViewCompat.setAlpha(mTopShadow, 0);
        mStatusShown = false;
      }
      if (slideOffset < THRESHOLD_START && !mStatusShown) {
        ViewCompat.setAlpha(mStatus, 1);
        ViewCompat.setAlpha(mTopShadow, 1);
        mStatusShown = true;
      }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
      Log.d(TAG, "onPanelStateChanged: previousState=" + previousState + ", newState=" + newState);
      // Only transitions that leave DRAGGING update the status, and settling into EXPANDED also
      // enters the map.
      switch (previousState) {
        case DRAGGING:
          updateStatus(false);
          if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            onMapEnter();
          }
          break;
      }
    }
  };

  @Override
  public void onMapAttached(SupportMapFragment mapFragment, boolean mMapRecreated) {
    // The map can attach after the fragment is gone; nothing is set up then.
    if (!isAdded())
      return;

    // A freshly attached map has nothing drawn, so the next onMapEnter must redraw.
    mMapInitialized = false;
    mMapFragment = (GoogleMapFragment) mapFragment;
    // Touching the map stops the sliding layout from intercepting the gesture, so the map pans
    // instead of dragging the panel.
    mMapFragment.addTouchListener(new GoogleMapFragment.SimpleOnTouchListener() {
      @Override
      public void onTouch() {
        mSlidingLayout.requestDisallowInterceptTouchEvent(true);
      }
    });
    // Created only here and after mMapFragment is set, because its constructor registers camera
    // listeners on that fragment.
    mPositionMonitor = new UserPositionMonitor();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Position tracking resumes only when the map has been drawn and the panel is open.
    if (mMapInitialized && isMapOpened()) {
      mPositionMonitor.start();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The monitor is null until the map attaches.
    if (mPositionMonitor != null) {
      mPositionMonitor.stop();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The cast selects the removeCallback overload that takes an MqttCallback, which drops the
    // registrations made in onCreate.
    OtoSession.getInstance().removeCallback((OtoSession.MqttCallback) this);
    getContext().unregisterReceiver(mReceiver);
  }

  @Override
  public void onMqttMessage(MqttMessage message) {
    boolean refresh = false;

    if (mRide != null) {
      // Pushes are ignored until a ride is loaded, because handleMqttMessage reads mRide.
      refresh |= handleMqttMessage(message);
    }

    if (refresh)
      refresh();
  }

  /**
   * Returns true when a reservation status push names a reservation held by any waiting user or
   * any rider of this ride; position pushes are only logged. Example: push.idReservation 42 with
   * one waiting user holding reservation 42 gives true, so onMqttMessage calls refresh.
   */
  protected boolean handleMqttMessage(MqttMessage message) {
    boolean refresh = false;

    if (message instanceof MqttReservationStatusChangePush) {
      MqttReservationStatusChangePush push = (MqttReservationStatusChangePush) message;
      refresh |= Stream.of(mRide.waitingUsers)
          .filter(wu -> wu.reservation != null && wu.reservation.idReservation == push.idReservation)
          .count() > 0;
      // mRide.users is iterated as entries, and each value is a rider.
      refresh |= Stream.of(mRide.users)
          .filter(user -> user.getValue().reservation != null && user.getValue().reservation.idReservation == push.idReservation)
          .count() > 0;
    } else if (message instanceof MqttPositionPush) {
      Log.d(TAG, "received MqttPositionPush: " + message.getPayload());
    }

    return refresh;
  }

  @Override
  public void onClick(View itemView, RecyclerView.ViewHolder viewHolder, int position) {
    // Only commuter and reservation rows react; header clicks fall through.
    if (viewHolder instanceof RideAdapter.RideCommuterAdapter.ViewHolder ||
        viewHolder instanceof RideAdapter.RideMatchBaseAdapter.ViewHolder) { //clicked commuters or reservations
      // Converts the merged position to the owning adapter and the index inside it. Example:
      // header at 0 and commuters at 1 to 3 means position 2 maps to commuter index 1.
      MergeRecyclerAdapter.LocalAdapter localAdapter = mMergeAdapter.getAdapterForPosition(position);
      if (localAdapter.getAdapter() instanceof RideAdapter.RecyclerViewRideCommuterAdapterConverter) {
        RideDay.User user = mCommuterAdapter.get(localAdapter.getLocalPosition());
        // The row's "more" button opens the options popup; a click anywhere else on the row opens
        // a conversation.
        if (itemView.getId() == R.id.user_btn_more) {
          showCommuterOptionsPopup(itemView, user);
        } else {
          startConversation(user);
        }
      }
      if (localAdapter.getAdapter() instanceof RideAdapter.RecyclerViewReservationAdapterConverter) {
        // The scroll position is saved before navigating away, so the list returns to the same
        // place.
        storeInstanceState();
        RideDay.WaitingUser user = mWaitingAdapter.get(localAdapter.getLocalPosition());
        mRequestNextListener.gotoReservation(user.reservation.idReservation, user.reservation.getRole(mMe.idUser));
      }
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.menu_change_type:
        if (mRide != null) {
          DialogFragment dialog = ChangeRoleDialogFragment.newInstance(mRide.getId(), mRide.date);
          // The request code comes from the dialog class's 16-bit hash, and onActivityResult
          // matches the same value to tell the two dialogs apart.
          dialog.setTargetFragment(this, Base.getClass16BitHashCode(ChangeRoleDialogFragment.class));
          dialog.show(getFragmentManager(), "change_role");
        }
        break;

      case R.id.menu_change_time:
        if (mRide != null) {
          DialogFragment dialog = ChangeTimeDialogFragment.newInstance(mRide.getId(), mRide.date);
          dialog.setTargetFragment(this, Base.getClass16BitHashCode(ChangeTimeDialogFragment.class));
          dialog.show(getFragmentManager(), "change_time");
        }
        break;

      case R.id.menu_not_going:
        if (mRide != null) {
          // The tag was set in configureLayout according to whether the trip can be cancelled or
          // restored.
          ActionBtnAction action = (ActionBtnAction) view.getTag();
          switch (action) {
            case CANCEL_TRIP:
              cancelTrip(view);
              break;
            case RESTORE_TRIP:
              restoreTrip(view);
              break;
          }
        }
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A positive result from either dialog closes the FAB menu and reloads the ride.
    if (requestCode == Base.getClass16BitHashCode(ChangeRoleDialogFragment.class)
        && resultCode == Activity.RESULT_OK) {
      mFabMenu.close(true);
      refresh();
    }
    if (requestCode == Base.getClass16BitHashCode(ChangeTimeDialogFragment.class)
        && resultCode == Activity.RESULT_OK) {
      mFabMenu.close(true);
      refresh();
    }
  }

  /**
   * Reloads through the subclass's getRide using the current ride's id and date; mMapInitialized
   * is cleared so the map is redrawn for the new data. Without a ride, or while detached, the
   * request is only remembered in mInvalidate.
   */
  protected void refresh() {
    if (isAdded() && mRide != null) {
      mMapInitialized = false;
      getRide(mRide.getId(), mRide.date);
    } else {
      mInvalidate = true;
    }
  }

  /**
   * The ride is stored before configureLayout runs, because everything that configureLayout builds
   * reads mRide.
   */
  protected void load(RideDay ride) {
    mRide = ride;
    mInvalidate = false;

    mSwipeRefreshLayout.setRefreshing(false);
    configureLayout();
  }

  /**
   * Rebuilds every ride-dependent part of the screen; it is safe to call again on each reload,
   * since the adapters and the route are cleared before being refilled.
   */
  protected void configureLayout() {
    if (mRide == null || !isAdded())
      return;

    getActivity().invalidateOptionsMenu();

    setTitle(mRide.getCaption());
    setSubtitle(DateUtils.format(DATE_FORMAT, mRide.date));

    // Expired rides disable and hide the FAB menu. Otherwise the not-going button becomes "cancel"
    // when cancellable, else "restore" when restorable; when neither applies it keeps its previous
    // look and tag.
    if (mRide.isExpired()) {
      mFabMenu.setEnabled(false);
      mFabMenu.hideMenu(true);
    } else {
      mFabMenu.setEnabled(true);
      mFabMenu.showMenu(true);
      if (mRide.canBeCancelled(mMe.idUser)) {
        mBtnNotGoing.setColorNormalResId(R.color.fab_normal);
        mBtnNotGoing.setTag(ActionBtnAction.CANCEL_TRIP);
        mBtnNotGoing.setLabelText(getString(R.string.ride_not_going));
        mBtnNotGoing.setVisibility(View.VISIBLE);
      } else if (mRide.canBeRestored(mMe.idUser)) {
        mBtnNotGoing.setColorNormalResId(R.color.text_green);
        mBtnNotGoing.setTag(ActionBtnAction.RESTORE_TRIP);
        mBtnNotGoing.setLabelText(getString(R.string.ride_going));
        mBtnNotGoing.setVisibility(View.VISIBLE);
      }
    }

    // The adapter is attached only once, and that first time also restores any saved scroll state.
    if (mRecycler.getAdapter() == null) {
      mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
      mRecycler.setHasFixedSize(false);
      mRecycler.setAdapter(mMergeAdapter);
      restoreInstanceState();
    }

    updateStatus(false);
    // The panel is opened or collapsed only before the map has been drawn for this ride; posting
    // defers the change until after the current layout pass.
    if (!mMapInitialized) {
      Bundle args = getArguments();
      if (args != null && args.getBoolean(KEY_GOTO_MAP, false)) {
        mHandler.post(() -> mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED));
      } else {
        mHandler.post(() -> mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));
      }
    }

    // Both adapters get the same ordered list, so pager page i and the rider at index i of
    // getUsersInOrder stay in step; the monitor relies on this when it maps the current page to a
    // user.
    mMapPagerAdapter.clear();
    mCommuterAdapter.clear();

    getDirectionsAndDrawRoute();

    List<RideDay.User> usersInOrder = mRide.getUsersInOrder();
    mMapPagerAdapter.addAll(usersInOrder);
    mCommuterAdapter.addAll(usersInOrder);
    mWaitingAdapter.clear();
    mWaitingAdapter.addAll(mRide.waitingUsers);
  }

  void storeInstanceState() {
    mListState = mRecycler.getLayoutManager().onSaveInstanceState();
  }

  void restoreInstanceState() {
    if (mListState != null) {
      mRecycler.getLayoutManager().onRestoreInstanceState(mListState);
    }
  }

  /**
   * What changes depends on the panel state. EXPANDED puts the detailed status (level 1) in the
   * drag title and re-renders it every 60 seconds. COLLAPSED puts the short status (level 0) in
   * the status line and a map label in the title, with animated dots while the driver position can
   * be fetched. Other panel states change nothing; refresh also re-binds the commuter and pager
   * adapters.
   */
  private void updateStatus(boolean refresh) {
    if (mRide == null || !isAdded())
      return;

    switch (mSlidingLayout.getPanelState()) {
      case EXPANDED:
        CharSequence statusExpanded = mRide.getStatus(getResources(), mMe.idUser, 1);
        mDragViewTitle.stop();
        // The completion callback can run after the fragment has detached, hence the isAdded check
        // before touching resources.
        ViewHelper.switchText(mDragViewTitle, statusExpanded, () -> {
          if (!isAdded())
            return;
          mDragViewTitle.setTextColor(getResources().getColor(R.color.text_regular));
          mDragViewTitle.setOnTickListener((view, time) -> view.setText(mRide.getStatus(getResources(), mMe.idUser, 1)))
              .setUpdateInterval(60000L)
              .start();
        });
        mDragViewTitleDots.stop();
        mDragViewTitleDots.setVisibility(View.GONE);
        break;

      case COLLAPSED:
        mStatus.setText(mRide.getStatus(getResources(), mMe.idUser, 0));

        SpannableStringBuilder title = new SpannableStringBuilder("{fa-map} ");
        title.append(getString(R.string.ride_trip_map));
        if (mRide.canGetDriverPosition(mMe.idUser)) {
          title.append(". ");
          title.append(getString(R.string._in_progress));
        }
        mDragViewTitle.stop();
        ViewHelper.switchText(mDragViewTitle, title, () -> {
          if (!isAdded())
            return;
          mDragViewTitle.setTextColor(getResources().getColor(R.color.text_regular));
          if (mRide.canGetDriverPosition(mMe.idUser)) {
            mDragViewTitleDots.setVisibility(View.VISIBLE);
            mDragViewTitleDots.start();
          } else {
            mDragViewTitleDots.stop();
            mDragViewTitleDots.setVisibility(View.GONE);
          }
        });
        break;
    }

    if (refresh) {
      mCommuterAdapter.notifyDataSetChanged();
      mMapPagerAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Builds the route from the first sequence in pointsOrder: its first point is the origin, its
   * last point the destination, and those in between are waypoints. Example: [7, 3, 9, 4] gives
   * origin 7, waypoints 3 and 9, destination 4. This requires a loaded ride with a non-empty first
   * sequence.
   */
  private void getDirectionsAndDrawRoute() {
    mRoute.clearAll();

    RideDay.Point origin = mRide.points.get(mRide.pointsOrder.get(0).get(0));
    RideDay.Point desitnation = mRide.points.get(mRide.pointsOrder.get(0).get(mRide.pointsOrder.get(0).size() - 1));
    mRoute.setPlaceA(origin.address.point, origin.address.full);
    mRoute.setPlaceB(desitnation.address.point, desitnation.address.full);

    for (int i = 1; i < mRide.pointsOrder.get(0).size() - 1; i++) {
      RideDay.Point wp = mRide.points.get(mRide.pointsOrder.get(0).get(i));
      mRoute.addWaypoint(wp.address.point, wp.address.full);
    }

    // Directions arrive asynchronously. A null route only shows a toast; otherwise the schedule is
    // computed with the trip's diff, or 0 when that is absent.
    mRoute.getDirections(route -> {
      if (!isAdded())
        return;

      mMapFragment.getMapAsync(map -> {
        if (route == null) {
          Toast.makeText(getActivity(), "Cannot get directions", Toast.LENGTH_LONG).show();
          return;
        }

        int diff = mRide.trip.diff != null ? mRide.trip.diff : 0;
        mDrawer.calculateSchedule(route, diff);
      });
    });
  }

  /**
   * Draws the map once per loaded ride, and only after the route has been set by the directions;
   * the position monitor is started on every entry.
   */
  private void onMapEnter() {
    if (!isAdded())
      return;

    if (mRoute == null || !mRoute.isRouteSet())
      return;

    if (!mMapInitialized) {
      mDrawer.draw(mRoute);
      if (mMe.hasFeature(AuthLogin.Feature.DRIVER_POSITION)) {
        // The first-entry showcase is anchored to a fresh, unattached View.
        Showcase.rideFirstMapEnter(getActivity(), new View(getContext()));
      }
      mMapInitialized = true;
    }
    if (mPositionMonitor != null) {
      mPositionMonitor.start();
    }
  }

  @Override
  public boolean isActive(int idUser) {
    // && binds tighter than ||: the result is true when no ride is loaded, or when the trip status
    // is enabled and the ride is not expired.
    return mRide == null || mRide.trip.status.isEnabled() && !mRide.isExpired();
  }

  @Override
  public boolean onBackPressed() {
    // Back first closes an open FAB menu, then collapses an open map, and only otherwise lets the
    // host handle it.
    if (mFabMenu.isOpened()) {
      mFabMenu.close(true);
      return true;
    }
    if (isMapOpened()) {
      mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
      return true;
    }
    return false;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    if (!isAdded()) return;

    inflater.inflate(R.menu.ride_general, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if (!isAdded()) return;

    // All five ride-specific items start hidden here; onOptionsItemSelected still routes them to
    // the abstract showRideDetails and removeRide.
    menu.findItem(R.id.action_route_details).setVisible(false);
    menu.findItem(R.id.action_trip_pricing).setVisible(false);
    menu.findItem(R.id.action_route_delete).setVisible(false);
    menu.findItem(R.id.action_reservation_details).setVisible(false);
    menu.findItem(R.id.action_reservation_cancel).setVisible(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_route_details:
      case R.id.action_reservation_details:
        showRideDetails();
        return true;
      case R.id.action_reservation_cancel:
      case R.id.action_route_delete:
        removeRide();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  boolean isMapOpened() {
    return mSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
  }

  /**
   * Other riders get conversation and call items. A reservation in which the current user has a
   * role adds details, and cancel as well when the reservation is cancellable and the ride is
   * active. Each item carries actionView so onMenuItemClick can find the user. The popup is shown
   * even with no items; the return value reports whether any were added.
   */
  private boolean showCommuterOptionsPopup(View actionView, RideDay.User user) {
    PopupMenu popupMenu = new PopupMenu(getActivity(), actionView);
    popupMenu.setOnMenuItemClickListener(this);

    Menu menu = popupMenu.getMenu();

    if (user != null) {
      if (user.idUser != mMe.idUser) {
        menu.add(MENU_RIDE_GROUP, MENU_ITEM_CONVERSATION, 0, getString(R.string.ride_action_conversation));
        menu.add(MENU_RIDE_GROUP, MENU_ITEM_CALL, 0, getString(R.string.ride_action_call));
      }
      if (user.reservation != null && user.reservation.getRole(mMe.idUser) != null) {
        menu.add(MENU_RIDE_GROUP, MENU_ITEM_RESERVATION_DETAILS, 0, getString(R.string.ride_action_reservation_details));
        if (user.reservation.canBeCancelled() && isActive(mMe.idUser)) {
          menu.add(MENU_RIDE_GROUP, MENU_ITEM_RESERVATION_CANCEL, 0, getString(R.string.ride_action_delete_reservation));
        }
      }
    }

    for (int i = 0; i < menu.size(); i++) {
      menu.getItem(i).setActionView(actionView);
    }
    popupMenu.show();

    return menu.size() > 0;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    View actionView = item.getActionView();
    if (actionView == null) return false;

    try {
      // The user is read from the anchor view's tag; a tag of any other type gives false.
      return onCommuterPopupMenuItemClick(item, (RideDay.User) actionView.getTag());
    } catch (ClassCastException ex) {
      return false;
    }
  }

  /**
   * Always returns false, even after handling an item.
   */
  private boolean onCommuterPopupMenuItemClick(MenuItem item, RideDay.User user) {
    if (user == null) return false;

    switch (item.getItemId()) {
      case MENU_ITEM_CONVERSATION:
        startConversation(user);
        break;

      case MENU_ITEM_CALL:
        Common.call(getActivity(), user.idUser);
        break;

      case MENU_ITEM_RESERVATION_DETAILS:
        if (user.reservation == null)
          break;
        mRequestNextListener.gotoReservation(user.reservation.idReservation, user.reservation.getRole(mMe.idUser));
        break;

      case MENU_ITEM_RESERVATION_CANCEL:
        if (user.reservation == null || user.reservation.getRole(mMe.idUser) == null)
          break;
        cancelPassengerTrip(user);
        break;
    }
    return false;
  }

  Rect getAdapterItemBounds(RecyclerView.Adapter adapter, int position) {
    if (adapter.getItemCount() > position) {
      int positionStart = mMergeAdapter.getAdapterFirstPosition(adapter);
      View view = mRecycler.getLayoutManager().findViewByPosition(positionStart);
      if (view != null) {
        Rect rect = new ViewTarget(view).getBounds();
        rect.inset(0, -rect.height() / 2);
        return rect;
      }
    }
    return null;
  }

  /**
   * Does nothing for the current user. When the user has a conversation context and a role
   * different from mine, that context is opened; otherwise a plain conversation by user id is
   * opened. With no "me" entry in the ride, my role counts as passenger.
   */
  void startConversation(RideDay.User user) {
    if (user.idUser != mMe.idUser) {
      storeInstanceState();
      ConversationManager.ConversationContext context = user.getConversationContext();
      boolean sameRole = (mRide.me() != null ? mRide.me().role : Role.PASSENGER) == user.role;
      if (context != null && !sameRole) {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        intent.putExtra("eu.quatavan.ConversationFragment.KEY_CONVERSATION_CONTEXT", context);
        Base.startActivityIfLogged(getActivity(), intent);
      } else {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        intent.putExtra(ConversationFragment.KEY_USER_ID, user.idUser);
        Base.startActivityIfLogged(getActivity(), intent);
      }
    }
  }

  void cancelTrip(View actionView) {
    SpannableStringBuilder message = new SpannableStringBuilder(getString(R.string.ride_trip_cancel_confirm_message));
    message.setSpan("[date]", new StyleSpan(Typeface.BOLD));
    message.replace("[date]", DateUtils.getDateString(mRide.date, false));
    if (mRide.hasCommuters(true)) {
      // The driver and passenger wording depends on mRide.me(), which must exist when commuters
      // are present.
      String sub = mRide.me().role == Role.DRIVER ?
          getString(R.string.ride_trip_cancel_has_passengers_addon) :
          getString(R.string.ride_trip_cancel_is_passenger_addon);
      message.append("\n");
      message.append("\n");
      message.append(sub, new ForegroundColorSpan(getResources().getColor(R.color.text_orange)));
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message)
        .setTitle(getString(R.string.ride_trip_cancel_confirm_title))
        .setPositiveButton(R.string.cancel_trip, (dialog, id) -> {
          actionView.setEnabled(false);
          setProgressBarVisibility(View.VISIBLE);
          mLoader.setVisibility(View.VISIBLE);
          switch (mRide.getType()) {
            case ROUTE:
              RideApi.cancelTripRoute(mRide.getId(), mRide.date, new RestCallback<EmptyResponse>() {
                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                  // On failure the button and loaders are reset and the error is shown; nothing is
                  // reloaded.
                  actionView.setEnabled(true);
                  setProgressBarVisibility(View.GONE);
                  mLoader.setVisibility(View.GONE);
                  error.show();
                }

                @Override
                public void success(EmptyResponse response, Response response2) {
                  // The button and loaders are reset before the isAdded check, so they are cleared
                  // even when the fragment has detached.
                  actionView.setEnabled(true);
                  setProgressBarVisibility(View.GONE);
                  mLoader.setVisibility(View.GONE);
                  if (!isAdded())
                    return;
                  mFabMenu.close(true);
                  // The ride is reloaded here, and the home screen is told to reload too, since
                  // the trip state changed there as well.
                  refresh();
                  HomeFragment.invalidate(getContext());
                }
              });
              break;

            case RESERVATION:
              RideApi.cancelTripReservation(mRide.getId(), mRide.date, new RestCallback<EmptyResponse>() {
                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                  actionView.setEnabled(true);
                  setProgressBarVisibility(View.GONE);
                  mLoader.setVisibility(View.GONE);
                  error.show();
                }

                @Override
                public void success(EmptyResponse response, Response response2) {
                  actionView.setEnabled(true);
                  setProgressBarVisibility(View.GONE);
                  mLoader.setVisibility(View.GONE);
                  if (!isAdded())
                    return;
                  mFabMenu.close(true);
                  refresh();
                  HomeFragment.invalidate(getContext());
                }
              });
              break;
          }
        })
        .setNegativeButton(R.string.return_, (dialog, id) -> dialog.dismiss());
    builder.show();
  }

  /**
   * Mirrors cancelTrip with restore APIs, a restore wording and no commuter warning.
   */
  void restoreTrip(View actionView) {
    SpannableStringBuilder message = new SpannableStringBuilder(getString(R.string.ride_trip_restore_confirm_message));
    message.setSpan("[date]", new StyleSpan(Typeface.BOLD));
    message.replace("[date]", DateUtils.getDateString(mRide.date, false));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message)
        .setTitle(getString(R.string.ride_trip_restore_confirm_title))
        .setPositiveButton(R.string.restore_trip, (dialog, id) -> {
          actionView.setEnabled(false);
          setProgressBarVisibility(View.VISIBLE);
          mLoader.setVisibility(View.VISIBLE);
          switch (mRide.getType()) {
            case ROUTE:
              RideApi.restoreTripRoute(mRide.getId(), mRide.date, new RestCallback<EmptyResponse>() {
                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                  actionView.setEnabled(true);
                  setProgressBarVisibility(View.GONE);
                  mLoader.setVisibility(View.GONE);
                  error.show();
                }

                @Override
                public void success(EmptyResponse response, Response response2) {
                  actionView.setEnabled(true);
                  setProgressBarVisibility(View.GONE);
                  mLoader.setVisibility(View.GONE);
                  if (!isAdded())
                    return;
                  mFabMenu.close(true);
                  refresh();
                  HomeFragment.invalidate(getContext());
                }
              });
              break;

            case RESERVATION:
              RideApi.restoreTripReservation(mRide.getId(), mRide.date, new RestCallback<EmptyResponse>() {
                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                  actionView.setEnabled(true);
                  setProgressBarVisibility(View.GONE);
                  mLoader.setVisibility(View.GONE);
                  error.show();
                }

                @Override
                public void success(EmptyResponse response, Response response2) {
                  actionView.setEnabled(true);
                  setProgressBarVisibility(View.GONE);
                  mLoader.setVisibility(View.GONE);
                  if (!isAdded())
                    return;
                  mFabMenu.close(true);
                  refresh();
                  HomeFragment.invalidate(getContext());
                }
              });
              break;
          }
        })
        .setNegativeButton(R.string.return_, (dialog, id) -> dialog.dismiss());
    builder.show();
  }

  /**
   * Cancels another rider's reservation, and only when the current user has a role in that
   * reservation. The reservation id is sent instead of the ride id; the FAB menu is left as it is.
   */
  void cancelPassengerTrip(RideDay.User user) {
    if (user.reservation == null)
      return;
    if (user.reservation.getRole(mMe.idUser) == null)
      return;

    SpannableStringBuilder message = new SpannableStringBuilder();
    // The confirmation text is HTML, and the [user] and [date] placeholders get bold spans before
    // being replaced.
    message.append(Html.fromHtml(getString(R.string.ride_trip_cancel_passenger_confirm_message)));
    message.setSpan("[user]", new StyleSpan(Typeface.BOLD));
    message.setSpan("[date]", new StyleSpan(Typeface.BOLD));
    message.replace("[user]", user.display);
    message.replace("[date]", DateUtils.getDateString(mRide.date, false));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message)
        .setTitle(getString(R.string.ride_trip_cancel_confirm_title))
        .setPositiveButton(R.string.cancel_trip, (dialog, id) -> {
          setProgressBarVisibility(View.VISIBLE);
          mLoader.setVisibility(View.VISIBLE);
          RideApi.cancelTripReservation(user.reservation.idReservation, mRide.date, new RestCallback<EmptyResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
              setProgressBarVisibility(View.GONE);
              mLoader.setVisibility(View.GONE);
              error.show();
            }

            @Override
            public void success(EmptyResponse response, Response response2) {
              setProgressBarVisibility(View.GONE);
              mLoader.setVisibility(View.GONE);
              if (!isAdded())
                return;
              refresh();
              HomeFragment.invalidate(getContext());
            }
          });
        })
        .setNegativeButton(R.string.return_, (dialog, id) -> dialog.dismiss());
    builder.show();
  }

  /**
   * Implemented by subclasses to fetch a ride by id and date; refresh calls it.
   */
  abstract void getRide(int id, SqlDate date);

  abstract void removeRide();

  abstract void showRideDetails();

  public interface RequestNextFragmentListener {
    void gotoMatch(int idMatch, Date tripDate);

    void gotoReservation(int idReservation, Role role);
  }

  /**
   * Records each instantiated page by position so WrapContentViewPager can measure the page it
   * shows. Returning POSITION_NONE makes every page be recreated on notifyDataSetChanged, so the
   * clear and addAll in configureLayout rebuild all cards.
   */
  class RideMapPagerAdapterConverter extends PagerAdapterConverter<RideDay.User, RideMapPagerAdapter.ViewHolder>
      implements WrapContentViewPager.ObjectAtPositionInterface {

    protected SparseArray<Object> objects = new SparseArray<Object>();

    public RideMapPagerAdapterConverter(UniversalAdapter<RideDay.User, RideMapPagerAdapter.ViewHolder> adapter, ViewPager viewPager) {
      super(adapter, viewPager);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      Object obj = super.instantiateItem(container, position);
      objects.put(position, obj);
      return obj;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      objects.remove(position);
      super.destroyItem(container, position, object);
    }

    @Override
    public Object getObjectAtPosition(int position) {
      return objects.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }
  }

  /**
   * Page 0 uses the driver holder and every later page the passenger holder; both inflate the same
   * layout and differ only in which views they hide.
   */
  class RideMapPagerAdapter extends ListBasedAdapter<RideDay.User, RideMapPagerAdapter.ViewHolder> {
    private static final int TYPE_DRIVER = 0;
    private static final int TYPE_PASSENGER = 1;

    OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();

    class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {
      @BindView(R.id.user_photo)
      UrlImageView userPhoto;
      @BindView(R.id.role_bckgnd)
      View roleBckgnd;
      @BindView(R.id.role_icon)
      View roleIcon;
      @BindView(R.id.user_name)
      TextView userName;
      @BindView(R.id.user_info)
      IconTextView userInfo;
      @BindView(R.id.btn_call)
      IconButton btnCall;
      @BindView(R.id.btn_message)
      IconButton btnMessage;
      @BindView(R.id.car_info)
      IconTextView carInfo;
      @BindView(R.id.btn_directions)
      OtoButton btnDirections;

      public ViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
      }
    }

    class DriverViewHolder extends ViewHolder {
      DriverViewHolder(View itemView) {
        super(itemView);
        btnDirections.setVisibility(View.GONE);
      }
    }

    class PassengerViewHolder extends ViewHolder {
      PassengerViewHolder(View itemView) {
        super(itemView);
        carInfo.setVisibility(View.GONE);
      }
    }

    @Override
    public int getItemViewTypeCount() {
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      return position == 0 ? TYPE_DRIVER : TYPE_PASSENGER;
    }

    @Override
    protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      switch (viewType) {
        case TYPE_DRIVER:
          return new DriverViewHolder(inflateView(parent, R.layout.ride_map_pager__item));
        case TYPE_PASSENGER:
          return new PassengerViewHolder(inflateView(parent, R.layout.ride_map_pager__item));
        default:
          throw new IllegalArgumentException();
      }
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, RideDay.User user, int position) {
      Context context = holder.itemView.getContext();

      // A passenger gets the person icon and background; any other role gets the vehicle ones.
      holder.userPhoto.load(user.pictureUrl);
      OtoIcons icon = user.role == Role.PASSENGER ? OtoIcons.oto_person : OtoIcons.oto_car;
      IconDrawable iconDrawable = new IconDrawable(context, icon).sizeDp(20).color(Color.WHITE);
      ViewHelper.setBackground(holder.roleIcon, iconDrawable);
      Drawable background = user.role == Role.PASSENGER ?
          context.getResources().getDrawable(R.drawable.route_details_type_person_bckgnd) :
          context.getResources().getDrawable(R.drawable.route_details_type_vehicle_bckgnd);
      ViewHelper.setBackground(holder.roleBckgnd, background);

      SpannableStringBuilder displayName = new SpannableStringBuilder();
      // My own card shows the "you" string instead of my display name.
      displayName.append(user.idUser == mMe.idUser ? context.getString(R.string.ride_you) : user.display);
      holder.userName.setText(displayName);

      SpannableStringBuilder message = new SpannableStringBuilder(context.getString(R.string.time_from_address));
      // [[time]] stays empty until the trip plan has filled mDeparture for the pickup point.
      message.replaceEach(
          new CharSequence[]{"[[time]]", "[[address]]"},
          new CharSequence[]{user.mPointFrom.mDeparture != null ? user.mPointFrom.mDeparture.format(DateUtils.Format.OTO_TIME) : "", user.mPointFrom.address.getDecorated()}
      );
      holder.userInfo.setText(message);

      holder.btnCall.setOnClickListener(v -> Common.call(holder.getContext(), user.idUser));
      holder.btnMessage.setOnClickListener(v -> startConversation(user));
      // Call and message buttons are hidden on my own card.
      holder.btnCall.setVisibility(user.idUser != mMe.idUser ? View.VISIBLE : View.GONE);
      holder.btnMessage.setVisibility(user.idUser != mMe.idUser ? View.VISIBLE : View.GONE);

      if (holder instanceof DriverViewHolder) {
        DriverViewHolder driverHolder = (DriverViewHolder) holder;

        // The car text appears only when the ride has a driver route with a vehicle, and the
        // colour goes on a second, smaller and muted line when it is set.
        Vehicle vehicle = mRide.driverRoute != null ? mRide.driverRoute.vehicle : null;
        driverHolder.carInfo.setVisibility(vehicle != null ? View.VISIBLE : View.GONE);
        if (vehicle != null) {
          SpannableStringBuilder carInfo = new SpannableStringBuilder(vehicle.toString());
          if (!TextUtils.isEmpty(vehicle.color)) {
            carInfo.append("\n");
            carInfo.append(vehicle.color,
                new ForegroundColorSpan(driverHolder.itemView.getResources().getColor(R.color.text_muted)),
                new AbsoluteSizeSpan(12, true)
            );
          }
          driverHolder.carInfo.setText(carInfo);
        }
      }

      if (holder instanceof PassengerViewHolder) {
        holder.btnDirections.setOnClickListener(v -> {
          try {
            // Opens Google Maps navigation to the rider's encoded pickup address; if no app
            // handles the intent, a toast says Google Maps was not found.
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(user.mPointFrom.address.full) + "&mode=b");
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), R.string._google_maps_app_not_found, Toast.LENGTH_LONG).show();
          }
        });
        holder.btnDirections.setVisibility(mRide.me().role == Role.DRIVER ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Draws the ride's markers and route on the map and asks the server for a trip plan; marker ids
   * are MARKER_PREFIX plus the point id, which bringToFront uses to find them again.
   */
  class RideMapDrawer {
    public static final String MARKER_PREFIX = "marker_";
    public static final String PATH_PREFIX = "path";

    public void draw(OtoRoute route) {
      if (!isAdded())
        return;

      // The map is cleared first, so a redraw after a reload leaves no stale markers or paths.
      mMapFragment.clearMap();

      for (int idPoint : mRide.pointsOrder.get(0)) {
        RideDay.Point point = mRide.points.get(idPoint);
        drawPoint(MARKER_PREFIX + idPoint, point);
      }

      drawPolyline(PATH_PREFIX, route.getPolyline());

      // The bottom padding keeps the camera's fitted area above the rider cards, and 5dp of
      // overlap is allowed.
      int bottom = mMapPager.getHeight() - dpToPx(5);
      mMapFragment.getMap().setPadding(dpToPx(10), dpToPx(10), dpToPx(10), bottom);

      // Draw ends by zooming to the rider on the current page, which needs the monitor created in
      // onMapAttached.
      mPositionMonitor.zoom();
    }

    private void drawPoint(String idMarker, RideDay.Point p) {
      if (!isAdded())
        return;

      RideDay.User user = mRide.users.get(p.idUser);
      // An enabled trip colours the marker by role, driver or others; a disabled trip greys every
      // marker.
      int markerColor = mRide.trip.status.isEnabled() ?
          (user.role == Role.DRIVER ? getResources().getColor(R.color.vehicle_bckgnd) : getResources().getColor(R.color.person_bckgnd)) :
          getResources().getColor(R.color.ride_path_disabled);
      Log.d(TAG, "drawPoint: user=" + p.idUser + ", type=" + p.type + ", user=" + user);
      // Pickup (FROM) points get an avatar marker with the rider's picture, and every other point
      // a plain marker.
      if (p.isType(RideDay.Point.Type.FROM)) {
        mMapFragment.drawAvatarMarker(idMarker, p.address.point, user.display, user.pictureUrl, markerColor);
      } else {
        mMapFragment.drawMapMarker(idMarker, p.address.point, user.display, markerColor);
      }
    }

    private void drawPolyline(String pathId, List<LatLng> polyline) {
      if (!isAdded())
        return;

      // Each path is two stacked polylines, background and centre, and DRIVER_EXCLUDED trips use
      // the "main" style instead of the "common" one.
      if (mRide.trip.status != TripStatus.DRIVER_EXCLUDED) {
        mMapFragment.addPolyline(pathId + "_bckgnd", MapHelper.polylineCommonBckgnd(polyline));
        mMapFragment.addPolyline(pathId + "_center", MapHelper.polylineCommonCenter(polyline));
      } else {
        mMapFragment.addPolyline(pathId + "_bckgnd", MapHelper.polylineMainBckgnd(polyline));
        mMapFragment.addPolyline(pathId + "_center", MapHelper.polylineMainCenter(polyline));
      }
    }

    /**
     * Sends one departure per point, in route order (HH:mm:ss, or an empty string when unknown),
     * and one duration per route leg, to the server's trip planner.
     */
    private void calculateSchedule(OtoRoute route, int tripDiff) {
      List<String> depatures = new ArrayList<>();
      List<Integer> durations = new ArrayList<>();

      for (int idPoint : mRide.pointsOrder.get(0)) {
        RideDay.Point point = mRide.points.get(idPoint);
        depatures.add(point.expectedTime != null ? point.expectedTime.toString("HH:mm:ss") : "");
      }

      for (OtoRoute.Leg leg : route.getLegs()) {
        Log.d(TAG, "legDuration=" + leg.getDuration());
        durations.add(leg.getDuration());
      }

      tripPlan(mRide.date, depatures, durations, tripDiff);
    }

    private void tripPlan(Date date, List<String> depatures, List<Integer> durations, int tripDiff) {
      RideApi.tripPlan(date, depatures, durations, tripDiff, new RestCallback<RideApi.TripPlanResponse>() {
        @Override
        public void failure(RestError error, RetrofitError retrofitError) {
          error.show();
        }

        @Override
        public void success(RideApi.TripPlanResponse response, Response response2) {
          if (!isAdded())
            return;

          // The response's stops are matched to points by position in the first order sequence, so
          // stop i fills the i-th point's arrival and departure.
          int i = 0;
          for (int idPoint : mRide.pointsOrder.get(0)) {
            RideDay.Point point = mRide.points.get(idPoint);
            point.mArrival = response.stops.get(i).arrival;
            point.mDeparture = response.stops.get(i).departure;
            i++;
          }

          // The cards are re-bound so they show the new times, and the map is drawn now if it is
          // already open.
          updateStatus(true);
          if (isMapOpened()) {
            onMapEnter();
          }
        }
      });
    }
  }

  /**
   * Follows the driver's position while the map is open: it requests updates from PositionManager,
   * shows status alerts, and animates a car marker. It also keeps the camera on the selected rider
   * until the user moves the map by hand.
   */
  class UserPositionMonitor implements PositionManager.OnLocationListener, View.OnClickListener {
    private static final String CAR_MARKER = "car";
    private static final int MARKER_ANIMATION_DURATION = 500;
    private final int ZOOM = 16;

    MarkerAnimation mMarkerAnimation;

    boolean mStarted = false,
        mLoadingShown = false,
        mPositionAvailableInShown = false;

    /**
     * mMapBoundsChanged is set by the camera gesture listener and read by moveCar; zoom clears it.
     */
    AtomicBoolean mZoomToPosition = new AtomicBoolean(false),
        mMapBoundsChanged = new AtomicBoolean(false);

    /**
     * Needs mMapFragment already set; it starts with the alert and the re-centre button hidden.
     */
    UserPositionMonitor() {
      setCameraListeners();
      mMapAlert.setVisibility(View.GONE);
      IconDrawable iconDrawable = new BitmapIconDrawable(getContext(), FontAwesomeIcons.fa_crosshairs)
          .colorRes(R.color.text_blue)
          .sizeDp(20);
      mBtnRecenter.setImageDrawable(iconDrawable);
      mBtnRecenter.setOnClickListener(this);
      mBtnRecenter.hide();
    }

    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.map_recenter:
          zoom();
          break;
      }
    }

    @Override
    public void onLocationUpdate(int idUser, UserPositionStatus status, Location location) {
      Log.d(TAG, "onLocationUpdate: idUser=" + idUser + ", status=" + status + ", location=" + location);
      switch (status) {
        case NO_MOBILE_APP:
          mLoadingShown = false;

          SpannableStringBuilder message = new SpannableStringBuilder();
          message.append(getString(R.string._obtaining_position_impossible));
          message.append(". ");
          message.append(getString(R.string._driver_does_not_use_mobile_app));
          // The install request is offered once per user: after it is sent, the preference flag
          // makes later alerts show without the button.
          if (!isUserPoked(idUser)) {
            message.append(". ");
            message.append(getString(R.string._send_him_a_request_to_install));

            mMapAlert.show(true, DropdownLoadingToast.Style.WARNING, message.toString(),
                false, getString(R.string._send_request), v -> {
                  setUserPoked(idUser);
                  startConversation(mRide.users.get(idUser));
                });
          } else {
            mMapAlert.show(true, DropdownLoadingToast.Style.WARNING, message.toString());
          }
          break;

        case DECLINED:
          mMapAlert.show(true, DropdownLoadingToast.Style.DANGER, getString(R.string._driver_refused_to_share_his_location));
          mLoadingShown = false;
          break;

        case FORBIDDEN:
        case ROUTE_EXPIRED:
          mMapAlert.show(true, DropdownLoadingToast.Style.DANGER, getString(R.string._an_error_occurred_check_later));
          mLoadingShown = false;
          break;

        case NO_RESPONSE:
          mMapAlert.show(true, DropdownLoadingToast.Style.DANGER, getString(R.string._no_response));
          mLoadingShown = false;
          break;

        case WAITING:
          // mLoadingShown keeps repeated WAITING updates from showing the alert again; every other
          // status clears the flag.
          if (!mLoadingShown) {
            mMapAlert.show(true, DropdownLoadingToast.Style.INFO, getString(R.string._waiting_for_the_driver_position), true);
            mLoadingShown = true;
          }
          break;

        case FINE:
        case COARSE:
          mMapAlert.hide(true);
          mLoadingShown = false;
          // Once the map is ready, the car marker is added if it is missing and then moved toward
          // the rider on the current page.
          mMapFragment.getMapAsync(map -> {
            assertCarMarker(location);
            moveCar(mRide.getUsersInOrder().get(mMapPager.getCurrentItem()), location);
          });
          break;
      }
    }

    /**
     * Nothing happens without a driver route, commuters or the driver-position feature. While the
     * position can be fetched, updates are requested once until stop. Otherwise, for an active
     * ride, a notice about when it becomes available appears after 2 seconds and hides 10 seconds
     * later, once per monitor.
     */
    void start() {
      if (mRide == null || mRide.driverRoute == null)
        return;

      if (!mRide.hasCommuters(false))
        return;

      if (!mMe.hasFeature(AuthLogin.Feature.DRIVER_POSITION))
        return;

      if (mRide.canGetDriverPosition(mMe.idUser)) {
        if (!mStarted) {
          PositionManager.getInstance().requestPosition(
              mRide.driverRoute.driver.idUser,
              mRide.driverRoute.idRoute,
              this
          );
          mStarted = true;
        }
      } else {
        if (!isActive(mMe.idUser) || mPositionAvailableInShown)
          return;

        mHandler.postDelayed(() -> {
          if (!isAdded())
            return;
          String fromNow = DateUtils.getRelativeDateTimeString(mRide.getPositionPeriod(mMe.idUser).getStart().getMillis(), false).toString().toLowerCase();
          mMapAlert.show(true, DropdownLoadingToast.Style.INFO, getString(R.string._driver_position_available_relative).replace("[relative]", fromNow));
          mHandler.postDelayed(() -> mMapAlert.hide(true), 10000L);
        }, 2000);
        mPositionAvailableInShown = true;
      }
    }

    /**
     * Unregisters from PositionManager and clears mStarted, so the next start requests updates
     * again.
     */
    void stop() {
      PositionManager.getInstance().removeCallback(this);
      mStarted = false;
    }

    /**
     * Cancels any running animation so two cannot fight over the marker, then animates to the new
     * fix over 500ms. Rotation is set only when the bearing is non-zero.
     */
    void moveCar(RideDay.User user, Location location) {
      if (mMarkerAnimation != null)
        mMarkerAnimation.cancel();

      Marker marker = assertCarMarker(location);
      mMarkerAnimation = new MarkerAnimation(marker);
      mMarkerAnimation
          .setFinalPosition(LatLngUtils.fromLocation(location))
          .setFinalRotation(location.getBearing() != 0f ? location.getBearing() : null)
          .setDuration(MARKER_ANIMATION_DURATION)
          .setInterpolator(new LatLngInterpolator.LinearFixed())
          .start();

      // The camera follows only when the user is the page's rider and the map has not been moved
      // by a gesture since the last zoom.
      mZoomToPosition.set(user == mRide.getUsersInOrder().get(mMapPager.getCurrentItem()));
      if (mZoomToPosition.get() && !mMapBoundsChanged.get()) {
        zoomToPickupAndPoint(user, location);
      }
    }

    /**
     * Clears the manual-move flag and hides the re-centre button. It fits the pickup and the
     * driver when a car marker and a last location exist, otherwise it zooms to the pickup at
     * level 16.
     */
    void zoom() {
      if (mRide == null) {
        return;
      }
      RideDay.User user = mRide.getUsersInOrder().get(mMapPager.getCurrentItem());
      if (user == null) {
        return;
      }
      mMapBoundsChanged.set(false);
      ViewHelper.scaleOut(mBtnRecenter);

      int idDriver = mRide.driverRoute != null ? mRide.driverRoute.driver.idUser : 0;
      if (idDriver > 0) {
        Location location = PositionManager.getInstance().getLastLocation(idDriver);
        if (mMapFragment.getMarker(CAR_MARKER) != null && location != null) {
          zoomToPickupAndPoint(user, location);
        } else {
          zoomToPickup(user);
        }
      } else {
        zoomToPickup(user);
      }
    }

    void zoomToPickup(RideDay.User user) {
      bringToFront(user);
      try {
        mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(user.mPointFrom.address.point, ZOOM));
      } catch (IllegalStateException e) {
        Log.e(TAG, "moveCamera" + e.getMessage());
      }
    }

    /**
     * Fits a box with both the pickup and the driver, with 10dp padding; it does nothing without a
     * position, a driver route or an initialized map.
     */
    void zoomToPickupAndPoint(RideDay.User user, Location position) {
      if (position == null || mRide == null || mRide.driverRoute == null || !mMapFragment.isInitialized())
        return;
      bringToFront(user);
      try {
        LatLngBounds bounds = LatLngBounds.builder()
            .include(user.mPointFrom.address.point)
            .include(LatLngUtils.fromLocation(position))
            .build();
        mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dpToPx(10)));
      } catch (IllegalStateException e) {
        Log.e(TAG, "moveCamera" + e.getMessage());
      }
    }

    /**
     * Raises this user's markers to z 8 and puts all others at 1, so the car marker at z 10 stays
     * on top.
     */
    void bringToFront(RideDay.User user) {
      Stream.of(mRide.points).forEach(p -> {
        Marker marker = mMapFragment.getMarker(RideMapDrawer.MARKER_PREFIX + p.getKey());
        if (marker != null) {
          boolean top = mRide.userPoints.get(user.idUser).contains(p.getKey());
          marker.setZIndex(top ? 8 : 1);
          Log.d(TAG, "bringToFront: marker=" + RideMapDrawer.MARKER_PREFIX + p.getKey() + ", isTop=" + top + ", zIndex=" + marker.getZIndex());
        }
      });
    }

    /**
     * Adds the car marker when none exists: flat, centred on the fix, rotated by the bearing, at z
     * 10.
     */
    Marker assertCarMarker(Location location) {
      Marker marker = mMapFragment.getMarker(CAR_MARKER);
      if (marker == null) {
        IconDrawable iconDrawable = new BitmapIconDrawable(getActivity(), OtoIcons.oto_car_top)
            .sizeDp(32)
            .colorRes(R.color.text_regular);
        MarkerOptions options = new MarkerOptions()
            .position(LatLngUtils.fromLocation(location))
            .rotation(location.getBearing())
            .draggable(false)
            .flat(true)
            .zIndex(10)
            .title(getString(R.string.driver_current_location))
            .anchor(0.5f, 0.5f)
            .icon(BitmapDescriptorFactory.fromBitmap(BitmapIconDrawable.toBitmap(iconDrawable)));
        mMapFragment.addMarker(CAR_MARKER, options);
      }
      return marker;
    }

    void setCameraListeners() {
      // Only user gestures count as a manual move and reveal the re-centre button; camera
      // animations started by the code do not.
      mMapFragment.getMapAsync(map -> {
        map.setOnCameraMoveStartedListener(reason -> {
          if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mMapBoundsChanged.set(true);
            ViewHelper.scaleIn(mBtnRecenter);
          }
        });
      });
    }

    boolean isUserPoked(int idUser) {
      return mPreferences.getBoolean(KEY_USER_POKED + idUser, false);
    }

    void setUserPoked(int idUser) {
      // Stored with apply, so the write to disk happens in the background.
      mPreferences.edit().putBoolean(KEY_USER_POKED + idUser, true).apply();
    }
  }

  /**
   * Any RideDayFragment between its onCreate and onDestroy receives this and reloads its ride.
   */
  public static void invalidate(Context context) {
    context.sendBroadcast(new Intent(ACTION_REFRESH));
  }
}
