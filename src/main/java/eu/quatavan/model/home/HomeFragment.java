/*
 * Shows the home list of a logged-in user: an optional per-trip pricing card, unread conversations
 * and upcoming trips, all merged into one ListView through MergeAdapter, plus a FAB for adding a
 * route when the account has the ADD_ROUTE feature. Data comes from reloading the two endless
 * adapters in refresh(), which runs only while the fragment is added and resumed and otherwise
 * sets mInvalidate so that onResume repeats it. Swipe-to-refresh, MQTT match and reservation
 * pushes and the ACTION_REFRESH broadcast sent by invalidate() all lead to refresh(). Header
 * changes in the conversation manager reload only the conversation list. When the upcoming adapter
 * reports its data, the fragment either swaps itself for HomeEmptyFragment or fetches pricing for
 * the first active route, and a successful fetch can start a first-entry showcase that scrolls to
 * a trip card and highlights it.
 */
package eu.quatavan.model.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.clans.fab.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.MaterialCommunityIcons;
import com.nhaarman.listviewanimations.util.AbsListViewWrapper;
import com.squareup.picasso.Picasso;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.ReimbursementActivity;
import eu.quatavan.RideActivity;
import eu.quatavan.RouteAdd3Activity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.lib.Showcase;
import eu.quatavan.lib.listview.AbsListViewScrollDetector;
import eu.quatavan.lib.listview.BaseEndlessAdapter;
import eu.quatavan.lib.listview.MergeAdapter;
import eu.quatavan.model.SlidingMenuManager;
import eu.quatavan.model.conversation.ConversationFragment;
import eu.quatavan.model.conversation.ConversationHeadersManager;
import eu.quatavan.model.conversation.ConversationListAdapter;
import eu.quatavan.model.conversation.ConversationListEndlessAdapter;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.route.UpcomingTripItem;
import eu.quatavan.model.route.UpcomingTripsAdapter;
import eu.quatavan.model.route.UpcomingTripsAdapter.UpcomingTripsEndlessAdapter;
import eu.quatavan.model.route.UpcomingTripsAdapter.UpcomingTripsSectionAdapter;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.api.MqttMatchPush;
import eu.quatavan.mqtt.api.MqttReservationAddedPush;
import eu.quatavan.mqtt.api.MqttReservationStatusChangePush;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.conversation.ConversationHeader;
import eu.quatavan.rest.model.route.UpcomingTripReservation;
import eu.quatavan.rest.model.route.UpcomingTripRoute;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.CommonListHeader;

import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

public class HomeFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = HomeFragment.class.getName();
    /**
     * Built from the canonical class name; invalidate() sends this action and mReceiver listens
     * for it.
     */
    public static final String ACTION_REFRESH = HomeFragment.class.getCanonicalName() + ".ACTION_REFRESH";

    /**
     * Bound to the main looper so that the delayed showcase step in showShowcase runs on the UI
     * thread.
     */
    final private Handler mHandler = new Handler(Looper.getMainLooper());

    @BindView(android.R.id.list)
    ListView mList;
    @BindView(R.id.fab)
    FloatingActionButton mFab;

    /**
     * Joins every row source of mList into one adapter; positions passed to list callbacks index
     * into this merged sequence, and getItem and getAdapter map them back to the source that owns
     * them.
     */
    private MergeAdapter mMergeAdapter;

    /**
     * Unread conversations: the plain adapter holds the rows, the endless wrapper loads pages into
     * it, and mConversationHeader follows the plain adapter's contents.
     */
    private ConversationListAdapter mConversationAdapter;
    private ConversationListEndlessAdapter mConversationEndlessAdapter;
    private CommonListHeader mConversationHeader;

    /**
     * Upcoming trips are layered three deep: mUpcomingAdapter holds the items, the section adapter
     * wraps it, and the endless adapter wraps that and is what the merged list shows; onDataReady
     * reads items back from the innermost layer.
     */
    private UpcomingTripsAdapter mUpcomingAdapter;
    private UpcomingTripsSectionAdapter mUpcomingSectionAdapter;
    private UpcomingTripsEndlessAdapter mUpcomingEndlessAdapter;
    private CommonListHeader mUpcomingHeader;

    /**
     * Pricing card placed first in the merged list; it is configured only after the upcoming data
     * contains an active route.
     */
    private ReimbursementInfoView mReimbursementInfo;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Stays null when the user lacks ADD_ROUTE, and in that case mList is given a null scroll
     * listener.
     */
    private AbsListViewScrollDetector mListViewDetector;

    // state
    private boolean mLoaded = false;
    /**
     * Set when a refresh or the switch to the empty screen could not run; onResume then calls
     * refresh again, and onDataReady clears the flag.
     */
    private boolean mInvalidate = false;
    private boolean mRegistered = false;

    /**
     * Registration happens only for a session that is logged in at creation; a session that logs
     * in later gets no callbacks until the fragment is created again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mRegistered guards removal in onDestroy, so callbacks and the receiver are removed
        // exactly when they were added.
        if (OtoSession.getInstance().isLogged()) {
            ConversationManager.getInstance().getHeadersManager().addHeadersCallback(mConversationCallback);
            OtoSession.getInstance().addCallback(mMqttCallback, MqttMatchPush.class);
            OtoSession.getInstance().addCallback(mMqttCallback, MqttReservationAddedPush.class);
            OtoSession.getInstance().addCallback(mMqttCallback, MqttReservationStatusChangePush.class);

            // The filter admits only ACTION_REFRESH, so each fragment instance that registered
            // here reacts to a broadcast from invalidate().
            getContext().registerReceiver(mReceiver, new IntentFilter(ACTION_REFRESH));
            mRegistered = true;
        }
    }

    /**
     * Inflates the layout, binds mList, mFab and mSwipeRefreshLayout, and builds the two section
     * headers; the adapters they are bound to are created afterwards in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentManager.enableDebugLogging(true);
        View rootview = inflater.inflate(R.layout.home__fragment, container, false);
        ButterKnife.bind(this, rootview);

        mConversationHeader = new CommonListHeader(getActivity());
        mConversationHeader.getTitle().setText(R.string.conversations_new_messages);
        mConversationHeader.setTitleMarginDp(null, 10, null, null);

        mUpcomingHeader = new CommonListHeader(getActivity());
        mUpcomingHeader.getTitle().setText(R.string.your_rides);
        mUpcomingHeader.setTitleMarginDp(null, 30, null, null);

        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // adapters
        mConversationAdapter = new ConversationListAdapter(getContext(), mList);
        // Requests only unread conversations, with the empty row and the pending row switched off.
        mConversationEndlessAdapter = new ConversationListEndlessAdapter(mConversationAdapter, ConversationHeadersManager.Type.UNREAD);
        mConversationEndlessAdapter.setShowEmptyView(false);
        mConversationEndlessAdapter.setShowPendingView(false);

        mUpcomingAdapter = new UpcomingTripsAdapter(getContext());
        mUpcomingAdapter.setListViewWrapper(new AbsListViewWrapper(mList));

        mUpcomingSectionAdapter = new UpcomingTripsSectionAdapter(getContext(), mUpcomingAdapter);
        // mUpcomingCallback is handed over here so that the endless adapter can ask for this list
        // to be reloaded.
        mUpcomingEndlessAdapter = new UpcomingTripsEndlessAdapter(getActivity(), mUpcomingCallback, mUpcomingSectionAdapter, false);
        // Only the upcoming adapter reports to mLoadingListener, so its data alone decides the
        // loaded state, the empty screen and the pricing card.
        mUpcomingEndlessAdapter.setLoadingListener(mLoadingListener);

        // With HIDE_WHEN_EMPTY, each header follows its adapter and hides while that adapter has
        // no rows.
        mConversationHeader.bindToAdapter(mConversationAdapter, CommonListHeader.Mode.HIDE_WHEN_EMPTY);
        mUpcomingHeader.bindToAdapter(mUpcomingAdapter, CommonListHeader.Mode.HIDE_WHEN_EMPTY);

        mReimbursementInfo = new ReimbursementInfoView(getContext());
        mMergeAdapter = new MergeAdapter();
        // Order here is the on-screen order: pricing card, conversation header, unread
        // conversations, upcoming header, upcoming trips; merged positions in the click and
        // context-menu handlers follow this order.
        mMergeAdapter.addView(mReimbursementInfo, false);
        mMergeAdapter.addView(mConversationHeader);
        mMergeAdapter.addAdapter(mConversationEndlessAdapter);
        mMergeAdapter.addView(mUpcomingHeader);
        mMergeAdapter.addAdapter(mUpcomingEndlessAdapter);


        // Pull-to-refresh reloads both lists; mLoadingListener stops the spinner once the upcoming
        // data arrives.
        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);

        // require "ADD_ROUTE" feature
        OtoPreferences.User user = OtoPreferences.getInstance().getUser();
        mFab.setVisibility(user.hasFeature(AuthLogin.Feature.ADD_ROUTE) ? View.VISIBLE : View.GONE);
        if (user.hasFeature(AuthLogin.Feature.ADD_ROUTE)) {
            IconDrawable icon = new IconDrawable(getActivity(), OtoIcons.oto_car_add)
                    .colorRes(R.color.white)
                    .actionBarSize();
            mFab.setImageDrawable(icon);
            mFab.setOnClickListener(this);

            // scroll
            mListViewDetector = new AbsListViewScrollDetector() {
                @Override
                protected void onScrollUp() {
                    mFab.hide(true);
                }

                @Override
                protected void onScrollDown() {
                    mFab.show(true);
                }
            };
            // onScrollUp hides the FAB and onScrollDown shows it again, once the movement passes 4
            // dp converted to pixels.
            mListViewDetector.setListView(mList);
            mListViewDetector.setScrollThreshold(DisplayHelper.dip(4));
        }

        // setup list
        mList.setAdapter(mMergeAdapter);
        mList.setOnItemClickListener(this);
        // smoothScrollToPosition later replaces this listener, so the showcase callback installs
        // the same detector again.
        mList.setOnScrollListener(mListViewDetector);
        // A long press on a row leads to onCreateContextMenu below.
        registerForContextMenu(mList);
    }

    /**
     * Undoes the registrations from onCreate. Clearing mRegistered first means a repeated call
     * skips unregisterReceiver, which throws for a receiver that is no longer registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRegistered) {
            mRegistered = false;
            ConversationManager.getInstance().getHeadersManager().removeHeadersCallback(mConversationCallback);
            // A single removeCallback call is made for the callback that onCreate added under
            // three message classes.
            OtoSession.getInstance().removeCallback(mMqttCallback);

            getContext().unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads on the first resume, while mLoaded is still false, and after any refresh that was
        // deferred; on other resumes the lists keep their data.
        if (OtoSession.getInstance().isLogged() && (!mLoaded || mInvalidate)) {
            refresh();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            Base.startActivityIfLogged(getActivity(), RouteAdd3Activity.class);
        }
    }

    /**
     * Dispatches on the type of the merged item: a ConversationHeader opens that conversation, an
     * UpcomingTripItem opens RideActivity, and any other row is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = mMergeAdapter.getAdapter(position);
        Object object = mMergeAdapter.getItem(position);

        Log.d(TAG, "onItemClick: adapter=" + adapter + ", item=" + object);

        if (object instanceof ConversationHeader) {
            ConversationHeader header = (ConversationHeader)object;

            Intent intent = new Intent(getActivity(), ConversationActivity.class);
            intent.putExtra(ConversationFragment.KEY_CONVERSATION_ID, header.id);
            Base.startActivityIfLogged(getActivity(), intent);

        } else if (object instanceof UpcomingTripItem) {
            UpcomingTripItem item = (UpcomingTripItem) object;

            // A route passes its id as a route id and a reservation passes its id as a reservation
            // id; both also pass the trip date.
            if (item.getTrip() instanceof UpcomingTripRoute) {
                Intent intent = new Intent(getActivity(), RideActivity.class);
                intent.putExtra(Base.KEY_ROUTE_ID, item.getTrip().getId());
                intent.putExtra(Base.KEY_TRIP_DATE, item.getTrip().getDate());
                Base.startActivityIfLogged(getActivity(), intent);

            } else if (item.getTrip() instanceof UpcomingTripReservation) {
                Intent intent = new Intent(getActivity(), RideActivity.class);
                intent.putExtra(Base.KEY_RESERVATION_ID, item.getTrip().getId());
                intent.putExtra(Base.KEY_TRIP_DATE, item.getTrip().getDate());
                Base.startActivityIfLogged(getActivity(), intent);
            }
        }
    }

    /**
     * Only upcoming trip rows get a menu: casting any other merged item to UpcomingTripItem throws
     * ClassCastException, which is swallowed, so the menu stays as super left it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Log.d(TAG, "onCreateContextMenu: view=" + view.getId() + ", adapterInfo=" + info.position);

            UpcomingTripItem item = (UpcomingTripItem) mMergeAdapter.getItem(info.position);
            item.showOptionsContextMenu(getActivity(), menu, view, menuInfo);

        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items in menu_upcoming_group_id go back to the UpcomingTripItem at the long-pressed
        // merged position; every other group goes to the default handling.
        switch (item.getGroupId()) {
            case R.id.menu_upcoming_group_id: {
                ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Log.d(TAG, "onContextItemSelected: adapterInfo=" + info.position);
                UpcomingTripItem upcoming = (UpcomingTripItem) mMergeAdapter.getItem(info.position);
                return upcoming.onContextItemSelected(item);
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Both reloads run only while the fragment is added and resumed; otherwise the request is
     * stored in mInvalidate and onResume performs it. Calls made while logged out are dropped
     * without setting the flag.
     */
    public void refresh() {
        if (OtoSession.getInstance().isLogged()) {
            if (isAdded() && isResumed()) {
                mConversationEndlessAdapter.reload(true);
                mUpcomingEndlessAdapter.reload(true);

            } else {
                mInvalidate = true;
            }
        }
    }

    /**
     * Replaces the content container with HomeEmptyFragment. A missing fragment manager, or a
     * commit that throws IllegalStateException (as commit does once state has been saved), sets
     * mInvalidate, so the next onResume reloads and tries again if the list is still empty.
     */
    private void gotoEmpty() {
        if (getFragmentManager() != null) {
            try {
                getFragmentManager().beginTransaction()
                        .replace(R.id.content, new HomeEmptyFragment())
                        .commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mInvalidate = true;
            }

        } else {
            mInvalidate = true;
        }
    }

    /**
     * List row that shows per-trip prices for one route and, when it applies, a carnet notice. It
     * starts with only the loader visible; configureReimbursement fetches the prices and fills the
     * views that ButterKnife binds from the inflated child layout.
     */
    class ReimbursementInfoView extends FrameLayout {
        // pricing
        @BindView(R.id.pricing_info_container)
        RelativeLayout pricingContainer;

        @BindView(R.id.pricing_title)
        TextView pricingTitle;

        // drive
        @BindView(R.id.drive_title)
        TextView driveTitle;

        @BindView(R.id.drive_1)
        TextView drive1;

        @BindView(R.id.drive_2)
        TextView drive2;

        @BindView(R.id.drive_container)
        RelativeLayout driveContainer;

        // ride
        @BindView(R.id.ride_1)
        TextView ride1;

        @BindView(R.id.ride_title)
        TextView rideTitle;

        @BindView(R.id.ride_container)
        RelativeLayout rideContainer;

        // carnet
        @BindView(R.id.carnet_info_container)
        LinearLayout carnetInfoContainer;

        @BindView(R.id.carnet_info_logo)
        ImageView carnetLogo;

        @BindView(R.id.carnet_info_text)
        TextView carnetText;

        // state
        boolean mLoading = false;
        /**
         * Inside this class, mLoaded refers to this field and hides the fragment's field of the
         * same name.
         */
        boolean mLoaded = false;

        // views
        FrameLayout mLoader;

        ReimbursementInfoView(Context context) {
            super(context);

            // Inflated without attaching and then added with explicit layout parameters, so the 10
            // dp side margins below take effect.
            View rootview = LayoutInflater.from(getContext()).inflate(R.layout.home__reimbursement_info, this, false);
            ButterKnife.bind(this, rootview);
            ViewHelper.cleanPlaceholders(rootview);

            LayoutParams lllp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lllp.setMargins(dpToPx(10), 0, dpToPx(10), 0);
            addView(rootview, lllp);

            View loaderView =
                    LayoutInflater.from(getContext()).inflate(R.layout.common__endless_adapter__pending_view, this, false);
            mLoader = loaderView.findViewById(R.id.loader);
            // The loader is a sibling of the content inside this FrameLayout and uses the same
            // parameters, so the two are stacked over the same area.
            addView(loaderView, lllp);

            // Initial state: content sections hidden and the loader showing until a successful
            // response arrives.
            pricingContainer.setVisibility(GONE);
            carnetInfoContainer.setVisibility(GONE);
            mLoader.setVisibility(VISIBLE);
        }

        /**
         * Called from onDataReady with the id of the first active route. It sets the loading flags
         * and requests pricing; the callbacks below update the views and this row's state in the
         * merged list.
         */
        void configureReimbursement(final int idRoute) {
            mLoaded = false;
            mLoading = true;

            UserApi.reimbursement(idRoute, null, new RestCallback<UserApi.ReimbursementResponse>() {
                @Override
                public void failure(RestError error, RetrofitError cause) {
                    mLoaded = false;
                    mLoading = false;
                    // On failure the loader is left as it is, and the whole card is deactivated in
                    // the merged list.
                    mMergeAdapter.setActive(mReimbursementInfo, false);
                }

                @Override
                public void success(UserApi.ReimbursementResponse response, Response jsonResponse) {
                    mLoaded = true;
                    mLoading = false;
                    // Flags and loader are updated before the isAdded check, so this view's state
                    // is settled even when the fragment has gone and nothing else is touched.
                    mLoader.setVisibility(GONE);

                    if (!isAdded()) {
                        return;
                    }

                    // showCarnet needs both the server's reimbursement flag and a carnet context
                    // on the stored user; if either is missing, the carnet section stays hidden.
                    OtoPreferences.User user = OtoSession.getInstance().getUser();
                    boolean showCarnet = response.reimbursement && user.carnetContext != null;

                    // carnet
                    carnetInfoContainer.setVisibility(response.isValid() && showCarnet ? VISIBLE : GONE);
                    // Pricing, and with it the carnet section, appears only for a valid response.
                    pricingContainer.setVisibility(response.isValid() ? VISIBLE : GONE);

                    if (response.isValid()) {
                        // pricing info
                        String title = getString(R.string._your_per_trip_pricing_for_upcoming_relation).replace("[relation]", response.caption);
                        // The localized text carries a literal "[relation]" placeholder, which is
                        // replaced by the response caption.
                        pricingTitle.setText(title);

                        // driver 1
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        // Each price cell is the amount at 1.4 times size in bold, a line break,
                        // then a label; drive1, drive2 and ride1 use driver1, driver2 and
                        // passenger respectively.
                        builder.append(response.driver1.sum.toString(), new RelativeSizeSpan(1.4f), new StyleSpan(Typeface.BOLD));
                        builder.append("\n");
                        builder.append(getString(R.string._1_rider));

                        drive1.setText(builder);

                        // driver 2
                        builder = new SpannableStringBuilder();
                        builder.append(response.driver2.sum.toString(), new RelativeSizeSpan(1.4f), new StyleSpan(Typeface.BOLD));
                        builder.append("\n");
                        builder.append(getString(R.string._2_riders));

                        drive2.setText(builder);

                        // passenger
                        builder = new SpannableStringBuilder();
                        builder.append(response.passenger.sum.toString(), new RelativeSizeSpan(1.4f), new StyleSpan(Typeface.BOLD));
                        builder.append("\n");
                        builder.append(getString(R.string.per_trip));

                        ride1.setText(builder);

                        // carnet info
                        if (showCarnet) {
                            // "[carnet]" is replaced by the carnet context's name; this text is
                            // set at once, while the logo arrives asynchronously.
                            final String carnet = getString(R.string._you_have_special_prices_because_you_are_employee)
                                    .replace("[carnet]", user.carnetContext.name);

                            // The logo URL is resolved against the service base URL and fitted
                            // inside a 60 x 30 dp box: centerInside keeps the aspect ratio, and
                            // onlyScaleDown leaves smaller images unscaled.
                            Picasso.with(getContext())
                                    .load(ServiceFactory.getEndpoint().getBaseUrl(user.carnetContext.logoUrl))
                                    .resize(dpToPx(60), dpToPx(30))
                                    .centerInside()
                                    .onlyScaleDown()
                                    .into(new eu.quatavan.lib.picasso.Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            super.onBitmapLoaded(bitmap, from);

                                            // The bitmap can arrive after the fragment is
                                            // detached, so it is applied only while the fragment
                                            // is still added.
                                            if (HomeFragment.this.isAdded()) {
                                                carnetLogo.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                                            }
                                        }
                                    });

                            carnetText.setText(carnet);
                        }

                        // Tapping the card opens ReimbursementActivity for the same route id that
                        // was fetched.
                        setOnClickListener(v -> {
                            Intent intent = new Intent(getContext(), ReimbursementActivity.class);
                            intent.putExtra(Base.KEY_ROUTE_ID, idRoute);
                            Base.startActivityIfLogged(getContext(), intent);
                        });
                    }

                    // Activates the card only for a valid response, then tries the first-entry
                    // showcase, since upcoming rows are now present to point at.
                    mMergeAdapter.setActive(mReimbursementInfo, response.isValid());

                    /* showcase */
                    showShowcase();
                }
            });
        }
    }

    /**
     * Handed to the upcoming endless adapter; it reloads only the upcoming list and does nothing
     * once logged out.
     */
    UpcomingTripItem.ReloadCallback mUpcomingCallback = new UpcomingTripItem.ReloadCallback() {
        @Override
        public void reload() {
            if (OtoSession.getInstance().isLogged()) {
                mUpcomingEndlessAdapter.reload(true);
            }
        }
    };

    /**
     * Any change to the conversation manager's headers reloads the unread list, not the whole
     * screen.
     */
    ConversationHeadersManager.OnConversationHeadersListener mConversationCallback = new ConversationHeadersManager.OnConversationHeadersListener() {
        @Override
        public void onHeadersChange() {
            if (OtoSession.getInstance().isLogged()) {
                mConversationEndlessAdapter.reload(true);
            }
        }
    };

    /**
     * Registered in onCreate for these same three push types; each one triggers a full refresh(),
     * which is deferred if the fragment is not resumed.
     */
    OtoSession.MqttCallback mMqttCallback = message -> {
        boolean shouldRefresh = message instanceof MqttMatchPush || message instanceof MqttReservationStatusChangePush || message instanceof MqttReservationAddedPush;
        Log.d(TAG, "onMqttMessage: shouldRefresh=" + shouldRefresh);
        if (shouldRefresh) {
            refresh();
        }
    };

    /**
     * Registered in onCreate with an ACTION_REFRESH filter; the action check below repeats the
     * filter's test.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: action=" + intent.getAction());
            if (intent.getAction().equals(ACTION_REFRESH)) {
                refresh();
            }
        }
    };

    /**
     * Reports progress for the upcoming list only, as set up in onViewCreated.
     */
    BaseEndlessAdapter.LoadingListener mLoadingListener = new BaseEndlessAdapter.LoadingListener() {
        @Override
        public void onCacheInBackground(BaseEndlessAdapter adapter, int startPosition, int endPosition) {
            HomeFragment.this.setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        public void onDataReady(BaseEndlessAdapter adapter, int page) {
            HomeFragment.this.setProgressBarVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            // Marks the screen as loaded and clears any deferred refresh, since fresh data has
            // just arrived.
            mLoaded = true;
            mInvalidate = false;

            // A page value of 0 sends the user to the empty screen; any other value goes on to the
            // invitation dialog and the pricing card.
            if (page == 0) {
                gotoEmpty();

            } else {
                /* invitation code */
                HomeInvitationDialog.showInvitationIfNotShown(getContext());

                /* upcoming: first active route */
                int idRoute = 0;
                // Picks the first active UpcomingTripRoute in list order; idRoute stays 0 when
                // there is none, for example when every item is a reservation or is inactive.
                for (int i = 0; i < mUpcomingAdapter.getCount(); i++) {
                    UpcomingTripItem upcoming = mUpcomingAdapter.getItem(i);
                    if (upcoming.getTrip().isActive() && upcoming.getTrip() instanceof UpcomingTripRoute) {
                        idRoute = upcoming.getId();
                        break;
                    }
                }

                OtoPreferences.User user = OtoSession.getInstance().getUser();
                // Pricing is fetched only when a route was found and the account lacks the
                // NON_PROFIT feature; in every other case the card is deactivated.
                if (idRoute > 0 && !user.hasFeature(AuthLogin.Feature.NON_PROFIT)) {
                    mReimbursementInfo.configureReimbursement(idRoute);

                } else {
                    mMergeAdapter.setActive(mReimbursementInfo, false);
                }
            }
        }
    };

    /**
     * Returns early when the fragment is detached, when the HOME_FIRST_ENTER showcase is recorded
     * as shown, or when there are no upcoming items; otherwise it schedules the search for a card
     * to highlight.
     */
    void showShowcase() {
        if (!isAdded()) {
            return;
        }

        if (Showcase.isShown(getContext(), "HOME_FIRST_ENTER")) {
            return;
        }

        if (mUpcomingAdapter.getCount() == 0) {
            return;
        }

        // Waits for the next layout of mList so that trip rows exist as children before they are
        // searched.
        mList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed at once, so the listener reacts to a single layout only.
                mList.removeOnLayoutChangeListener(this);
                if (!isAdded()) {
                    return;
                }

                // The step runs after 2000 ms on the main handler and checks isAdded again,
                // because the fragment may have been detached during the wait.
                mHandler.postDelayed(() -> {
                            if (!isAdded()) {
                                return;
                            }

                            SlidingMenuManager manager = SlidingMenuManager.getManager(getActivity());
                            if (manager.isLeft() && manager.getMenu().isMenuShowing()) {
                                // sliding menu is showing, do not interrupt
                                return;
                            }

                            // The item is taken from the merged list at the child's own
                            // position.
                            for (int i = 0; i < mList.getChildCount(); i++) {
                                // Only the visible children are examined; a child counts as a trip
                                // card when it contains the upcoming_status_proposal view.
                                View child = mList.getChildAt(i);
                                View status = child.findViewById(R.id.upcoming_status_proposal);
                                if (status != null) {
                                    // The child's position in the merged list.
                                    final int position = mList.getFirstVisiblePosition() + i;
                                    UpcomingTripItem upcoming = (UpcomingTripItem) mMergeAdapter.getItem(position);
                                    // Stops at the first active route card; reservation cards and
                                    // inactive routes are passed over.
                                    if (upcoming.getTrip().isActive() && upcoming.getTrip() instanceof UpcomingTripRoute) {
                                        // scroll to position
                                        final UpcomingTripRoute route = (UpcomingTripRoute) upcoming.getTrip();

                                        // The card is scrolled to the top before the tour starts;
                                        // smoothScrollToPosition may replace the scroll listener,
                                        // so the callback installs mListViewDetector again.
                                        smoothScrollToPosition(mList, position, scrolledPosition -> {
                                            // restore list view scroll detector
                                            mList.setOnScrollListener(mListViewDetector);

                                            // The reservation count shown is the route's active
                                            // reservations plus its waiting reservations.
                                            showShowcase(child, status, route.route.numMatches, route.route.numActiveReservations() + route.route.numWaitingReservations());
                                        });
                                        return;
                                    }
                                }
                            }
                        },
                        2000);
            }
        });
    }

    /**
     * Computes three highlight rectangles from on-screen bounds: the whole card, the match count
     * at the left of the status view and the reservation count at its right, each sized from icon
     * and number widths at the regular text size.
     */
    void showShowcase(View card, View status, int matches, int reservations) {
        // card
        ViewTarget cardTarget = new ViewTarget(card);
        Rect cardRect = cardTarget.getBounds();
        // A negative vertical inset grows the rectangle by half its height on each side: a card
        // spanning y 100 to 300 (height 200) becomes 0 to 400.
        cardRect.inset(0, - cardRect.height() / 2);

        // status
        ViewTarget statusTarget = new ViewTarget(status);
        Rect statusRect = statusTarget.getBounds();

        final int textSize = status.getContext().getResources().getDimensionPixelSize(R.dimen.text_size_regular);
        // Width of one space character at that text size, used as padding for each icon-and-number
        // pair.
        final int space = (int) IconTextView.measureText(status.getContext(), textSize, String.valueOf(' '));
        Rect matchIconRect = IconTextView.calculateIconBounds(status.getContext(), textSize, FontAwesomeIcons.fa_star);
        Rect matchTextRect = IconTextView.calculateTextBounds(status.getContext(), textSize, String.valueOf(matches));
        Rect reservationIconRect = IconTextView.calculateIconBounds(status.getContext(), textSize, MaterialCommunityIcons.mdi_account_multiple);
        Rect reservationsTextRect = IconTextView.calculateTextBounds(status.getContext(), textSize, String.valueOf(reservations));

        Rect matchRect = new Rect(statusRect); /* match */
        // The match area starts at the status view's left edge; for example, a 30 px star, a 20 px
        // number and an 8 px space give 30 + 20 + 16 = 66 px, before the 8 dp growth on every
        // side.
        matchRect.right = matchRect.left + matchIconRect.width() + matchTextRect.width() + space * 2;
        matchRect.inset(- dpToPx(8), - dpToPx(8));

        Rect reservationRect = new Rect(statusRect); /* reservations */
        // The reservation area follows the same width rule but is anchored to the right edge of
        // the status view.
        reservationRect.left = reservationRect.right - (reservationIconRect.width() + reservationsTextRect.width() + space * 2);
        reservationRect.inset(- dpToPx(8), - dpToPx(8));

        // showcase
        try {
            // An IllegalArgumentException from the showcase is swallowed, so the tour is simply
            // not shown.
            Showcase.homeFirstEnter(getActivity(), cardRect, matchRect, reservationRect, 0);
        } catch (IllegalArgumentException ignored) {
            /* ignored */
        }
    }

    /**
     * Lets other screens request a reload without holding a reference to the fragment; each
     * registered instance calls refresh() when the broadcast arrives.
     */
    static public void invalidate(Context context) {
        context.sendBroadcast(new Intent(ACTION_REFRESH));
    }

    static public interface OnScrollEndListener  {
        void onScrollEnd(int position);
    }

    /**
     * When the target row is already placed, the method calls the callback at once without
     * scrolling. Otherwise it overwrites the list's scroll listener, and callers must
     * restore their own listener.
     */
    static public void smoothScrollToPosition(final AbsListView list, final int position, final OnScrollEndListener callback) {
        // No scroll is needed when the target row is already visible and either sits exactly at
        // the top, or lies lower while the list cannot scroll any further toward its end.
        View child = getChildAtPosition(list, position);
        if (child != null && (child.getTop() == 0 || (child.getTop() > 0 && !list.canScrollVertically(1)))) {
            // no need to perform scrolling
            if (callback != null) {
                callback.onScrollEnd(position);
            }
            return;
        }

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Idle marks the end of the smooth scroll: the listener removes itself, then a
                // posted setSelection snaps the row to the exact position before the callback
                // runs.
                if (scrollState == SCROLL_STATE_IDLE) {
                    list.setOnScrollListener(null);

                    new Handler().post(() -> {
                        list.setSelection(position);
                        if (callback != null) {
                            callback.onScrollEnd(position);
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The scroll is posted, so it starts after this call returns; new Handler() binds to the
        // calling thread's looper, so callers must be on a thread that has one, such as the main
        // thread.
        new Handler().post(() -> {
            list.smoothScrollToPositionFromTop(position, 0);
        });
    }

    /**
     * Maps an adapter position to its child view by counting from the first visible position; with
     * first visible 5 and 4 children, position 7 gives child 2, while 4 or 9 give null.
     */
    static public View getChildAtPosition(AdapterView adapterView, int position) {
        final int index = position - adapterView.getFirstVisiblePosition();
        if (index >= 0 && index < adapterView.getChildCount()) {
            return adapterView.getChildAt(index);
        } else {
            return null;
        }
    }
}
