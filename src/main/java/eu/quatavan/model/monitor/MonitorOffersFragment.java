/*
 * Lists the routes the logged-in user monitors, 20 rows per load, with a progress bar while a
 * request runs. On every resume and login the fragment asks MonitorManager for the offers. onLoad
 * replaces the list, stamps an expiry time five minutes ahead, and shows a container with a search
 * button when the list is empty. Tapping or long-pressing a row opens a context menu that either
 * unsubscribes from the route and reloads, or opens ConversationActivity for it. Logout empties
 * the list.
 */
package eu.quatavan.model.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import eu.quatavan.widget.UrlImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.SearchListActivity;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.monitor.api.MonitorOffers;
import eu.quatavan.model.routes.SubscriptionsManager;
import eu.quatavan.model.routes.api.Status;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.ViewHelper;

import java.util.Date;
import java.util.List;

public class MonitorOffersFragment extends BaseListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MonitorManager.OnMonitoredOffersListener {
    private final static int NUM_ROWS = 20;
    /**
     * Five minutes in milliseconds: 5 * 60000 = 300000.
     */
    private final static long EXPIRATION_TIME = DateUtils.MINUTE_IN_MILLIS * 5;

    private MonitorManager mManager;
    private MonitorOffersListAdapter mAdapter;
    private RelativeLayout mNoResultsContainer;
    private Button mBtnAddRoute;
    private int mOffset = 0;
    /**
     * Starts at the creation time, so isValid is false until the first successful load sets it
     * ahead.
     */
    private Date mExpirationTime = new Date();

    public MonitorOffersFragment() {
        super();
        mManager = MonitorManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.monitor_offers__fragment, container, false);
        mNoResultsContainer = (RelativeLayout) v.findViewById(R.id.monitor_no_results_container);
        mNoResultsContainer.setVisibility(View.GONE);

        // The button sits inside the no-results container, so it is only visible when the list is
        // empty.
        mBtnAddRoute = (Button) mNoResultsContainer.findViewById(R.id.monitor_no_results_btn);
        mBtnAddRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSearch = new Intent(getActivity(), SearchListActivity.class);
                startActivity(intentSearch);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new MonitorOffersListAdapter(getActivity());
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        // Registering lets a long press, and openContextMenu from a plain tap, show the offer menu
        // with the row's position in its menu info.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    public void load() {
        OtoSession s = OtoSession.getInstance();
        if (s.isLogged()) {
            // The progress bar is shown only when a request will be sent; onLoad hides it for
            // success and failure alike, since the manager then passes null.
            setProgressBarVisibility(View.VISIBLE);
            mManager.loadMonitoredOffers(mOffset, NUM_ROWS, this);
        }
    }

    @Override
    public void onLoad(List<MonitorOffers.MonitorOffer> list) {
        // The response can arrive after the fragment has been detached, when its views and
        // activity are no longer usable.
        if(isAdded()) {
            setProgressBarVisibility(View.GONE);
            // null: the load failed and its error is shown; the list keeps what it showed.
            if (list == null) return;
            // Results loaded at time t stay valid until t + 300000 ms.
            mExpirationTime = new Date(System.currentTimeMillis() + EXPIRATION_TIME);
            // clear and addAll do not refresh the list on their own; notifyDataSetChanged
            // refreshes it once and also sets notification back on in ArrayAdapter.
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();
            mAdapter.addAll(list);
            mAdapter.notifyDataSetChanged();

            mNoResultsContainer.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isValid() {
        // True only while the current time is before the stored expiry.
        return mExpirationTime.after(new Date());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap opens the same context menu as a long press, for the tapped row view.
        getActivity().openContextMenu(view);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long click unconsumed, so the list's registered context menu
        // still opens after any open one is closed.
        getActivity().closeContextMenu();
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.monitor_offers_context, menu);
        menu.setHeaderTitle(R.string.monitor_context_menu_title);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // Context item selections reach every fragment in the activity, so only this menu's group
        // is handled here and the rest go to super.
        if(item.getGroupId() == R.id.menu_monitor_offers_group_id) {
            // The menu info carries the list position of the row the menu was opened for.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            MonitorOffers.MonitorOffer offer = mAdapter.getItem(info.position);

            switch (item.getItemId()) {
                case R.id.monitor_action_offer_state:
                    item.setChecked(!item.isChecked());
                    // The reload runs whatever Status is reported, so the list reflects the server
                    // after unsubscribing.
                    SubscriptionsManager.OnSubscribeListener unsubscribeListener = new SubscriptionsManager.OnSubscribeListener() {
                        @Override
                        public void onSubscribe(Status success) {
                            load();
                        }
                    };
                    SubscriptionsManager.getInstance().unsubscribe(offer.idRoute, unsubscribeListener, getActivity());
                    break;

                case R.id.monitor_action_offer_conversation:
                    // The conversation context is filled from the offer's route id, user id and
                    // from and to addresses with their points.
                    ConversationManager.ConversationContext conversationContext = new ConversationManager.ConversationContext();
                    conversationContext.idRoute = offer.idRoute;
                    conversationContext.idUserTo = offer.user.idUser;
                    conversationContext.from = offer.addressFrom.getFullAddress();
                    conversationContext.fromPt = offer.addressFrom.point;
                    conversationContext.to = offer.addressTo.getFullAddress();
                    conversationContext.toPt = offer.addressTo.point;
                    Intent intentConversationList = new Intent(getActivity(), ConversationActivity.class);
                    intentConversationList.putExtra("eu.quatavan.ConversationFragment.KEY_CONVERSATION_CONTEXT", conversationContext);
                    startActivity(intentConversationList);
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    @Override
    public void onLogin(OtoSession s) {
        super.onLogin(s);
        load();
    }

    @Override
    public void onLogout(OtoSession s) {
        super.onLogout(s);
        // The no-results container keeps its last visibility; only the rows are removed.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills each row from a MonitorOffer, using the same row layout pattern as the matched routes
     * list but without any read-state colouring.
     */
    public class MonitorOffersListAdapter extends ArrayAdapter<MonitorOffers.MonitorOffer> {
        public MonitorOffersListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and looks up the child views only for a new row; recycled rows reuse the
            // ViewHolder from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.monitor_offers__item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.userPhoto = (UrlImageView) convertView.findViewById(R.id.monitor_offer_user_photo);
                vh.routeType = convertView.findViewById(R.id.monitor_offer_type);
                vh.username = (TextView) convertView.findViewById(R.id.monitor_offer_user_name);
                vh.relation = (IconTextView) convertView.findViewById(R.id.monitor_offer_relation);
                vh.term = (IconTextView) convertView.findViewById(R.id.monitor_offer_term);
                vh.price = (IconTextView) convertView.findViewById(R.id.monitor_offer_price);
                vh.rooms = (IconTextView) convertView.findViewById(R.id.monitor_offer_rooms);
                convertView.setTag(vh);
            }

            MonitorOffers.MonitorOffer route = getItem(position);
            ViewHolder vh = (ViewHolder) convertView.getTag();

            vh.userPhoto.load(OtoApiUrl.getBaseUrl(route.user.pictureUrl));
            // Defaults to the person icon; only vehicle offers switch to the car icon.
            Iconify.IconValue icValue = Iconify.IconValue.oto_person;
            if (route.type == Type.VEHICLE)
                icValue = Iconify.IconValue.oto_car;
            IconDrawable typeIc = new IconDrawable(getContext(), icValue).sizeDp(25)
                    .colorRes(R.color.text_regular);
            ViewHelper.setBackground(vh.routeType, typeIc);
            vh.username.setText(route.user.display);

            // Builds one text of decorated from address, {fa-angle-right} arrow markup, then
            // decorated to address, shown in a single IconTextView.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(GooglePlaces.getDecoratedLocation(route.addressFrom.getFullAddress()));
            ssb.append(" {fa-angle-right} ");
            ssb.append(GooglePlaces.getDecoratedLocation(route.addressTo.getFullAddress()));
            vh.relation.setText(ssb);

            // The time shown is the offer's tStart.
            vh.term.setText("{oto-calendar} " + route.friendlyTerm + ", " + route.tStart.toStringHM());


            // Price and seats apply only to vehicle offers; rooms of 0 or below shows the no-rooms
            // text, e.g. rooms = 3 shows "3 x {oto-seat}".
            if(route.type == Type.VEHICLE) {
                vh.price.setVisibility(View.VISIBLE);
                vh.price.setText(route.price.getDecorated());
                vh.rooms.setVisibility(View.VISIBLE);
                if(route.rooms > 0)
                    vh.rooms.setText(route.rooms + " x {oto-seat}");
                else
                    vh.rooms.setText(R.string.route_no_rooms);
            } else {
                // Hidden explicitly because a recycled row may have shown them for a vehicle
                // offer.
                vh.price.setVisibility(View.GONE);
                vh.rooms.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the row's child views so getView does not repeat findViewById for recycled rows.
         */
        class ViewHolder {
            public UrlImageView userPhoto;
            public View routeType;
            public TextView username;
            public IconTextView relation;
            public IconTextView term;
            public IconTextView price;
            public IconTextView rooms;
        }
    }
}
