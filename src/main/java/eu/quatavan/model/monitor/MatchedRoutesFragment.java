/*
 * Shows the logged-in user's matched routes in a list and marks them as read on the server after a
 * short delay. On every resume and login the fragment asks the shared MonitorManager for a page of
 * rows. onLoad then replaces the adapter's contents and shows the no-trips container when the
 * result is empty. The adapter's first add starts a colour animation; when it starts, markAsRead
 * sends the ids of unread rows, and its frames fade unread rows from the unread to the read
 * background. A tap opens ConversationActivity for that route, and logout empties the list.
 */
package eu.quatavan.model.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.IconTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import eu.quatavan.widget.UrlImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.conversations.ConversationsManager;
import eu.quatavan.model.monitor.api.MatchedRoutes;
import eu.quatavan.model.monitor.api.MonitorUrl;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.search.api.SearchRoutes;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class MatchedRoutesFragment extends BaseListFragment implements AdapterView.OnItemClickListener, MonitorManager.OnMatchedRoutesLoadListener {
    /**
     * Page size used in MODE_ALL, requested from mOffset.
     */
    private static final int MODE_ALL_NUM_ROWS = 20;
    /**
     * Page size used in MODE_WIDGET, always requested from row 0.
     */
    private static final int MODE_WIDGET_NUM_ROWS = 3;
    /**
     * Argument key for the display mode; arguments that lack it yield 0 from getInt, which is
     * MODE_ALL.
     */
    public final static String BUNDLE_KEY_MODE = MatchedRoutesFragment.class.getCanonicalName() + ".BUNDLE_KEY_MODE";
    public final static int MODE_ALL = 0;
    public final static int MODE_WIDGET = 1;

    private MonitorManager mManager;
    private MatchedRoutesListAdapter mAdapter;
    private RelativeLayout mResultsContainer;
    /**
     * Stays MODE_WIDGET only when the fragment has no arguments at all.
     */
    private int mMode = MODE_WIDGET;
    /**
     * Row offset passed in MODE_ALL; nothing here changes it from 0.
     */
    private int mOffset = 0;

    public MatchedRoutesFragment() {
        super();
        // MonitorManager is a lazily created singleton, so every instance of this fragment shares
        // one manager.
        mManager = MonitorManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null)
            mMode = getArguments().getInt(BUNDLE_KEY_MODE);

        View v = inflater.inflate(R.layout.matched_routes__fragment, container, false);
        // Hidden until onLoad finds that the adapter holds no rows.
        mResultsContainer = (RelativeLayout) v.findViewById(R.id.matched_no_trips_container);
        mResultsContainer.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here rather than in onCreateView because it needs the activity as
        // its context and the list view must already exist.
        mAdapter = new MatchedRoutesListAdapter(getActivity());
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    /**
     * Requests nothing while logged out, and nothing for a mode other than the two known values;
     * the result arrives later in onLoad.
     */
    public void load() {
        OtoSession s = OtoSession.getInstance();
        if (s.isLogged()) {
            if (mMode == MODE_ALL)
                mManager.loadMatchedRoutes(mOffset, MODE_ALL_NUM_ROWS, this);
            else if (mMode == MODE_WIDGET)
                mManager.loadMatchedRoutes(0, MODE_WIDGET_NUM_ROWS, this);
        }
    }

    @Override
    public void onLoad(List<MatchedRoutes.MatchedRoute> list) {
        // Turning notification off stops clear and each add from refreshing the list on their own;
        // one notifyDataSetChanged below does it once. mAdapter.add is the overridden add, so the
        // first item ever added also schedules the mark-as-read animation.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (MatchedRoutes.MatchedRoute item : list)
            mAdapter.add(item);

        mAdapter.setNotifyOnChange(true);
        mAdapter.notifyDataSetChanged();
        // An empty result shows the no-trips container, and any rows hide it again.
        mResultsContainer.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MatchedRoutes.MatchedRoute route = mAdapter.getItem(position);
        // The route supplies a ConversationsManager context, and its fields are copied into a
        // ConversationManager context with a RouteContext, which is what is put in the intent
        // extra.
        ConversationsManager.ConversationContext options = route.getConversationRouteOptions();
        Intent intentConversationList = new Intent(getActivity(), ConversationActivity.class);
        intentConversationList.putExtra("eu.quatavan.ConversationFragment.KEY_CONVERSATION_CONTEXT", new ConversationManager.ConversationContext(
                new RouteManager.RouteContext(options.idRoute, options.from, options.fromPt, options.to, options.toPt, null), options.idUserTo));
        startActivity(intentConversationList);
    }

    /**
     * Collects idRouteMatch of every row whose isRead is false, e.g. rows with isRead false, true,
     * false send the ids of the first and third, and sends them in one request. No request is made
     * when every row is read. The local isRead flags are left unchanged; the background fade
     * stands in for them on screen.
     */
    private void markAsRead() {
        List<Integer> ids = new ArrayList<>();
        int count = mAdapter.getCount();
        for(int i=0; i < count; i++) {
            MatchedRoutes.MatchedRoute mr = mAdapter.getItem(i);
            if(!mr.isRead)
                ids.add(mr.idRouteMatch);
        }
        if(ids.size() > 0) {
            MonitorUrl url = MonitorUrl.forMarkMatchedAsRead(ids.toArray(new Integer[ids.size()]));
            // No listener is given, so nothing here reacts to the response or to a failure.
            OtoApiTask.OnApiResponseExListener<BaseApiResponse> callback = null;
            OtoApiTask<BaseApiResponse> task = OtoApiTask.factory(BaseApiResponse.class, callback);
            task.execute(url);
        }
    }

    @Override
    public void onLogin(OtoSession s) {
        super.onLogin(s);
        load();
    }

    @Override
    public void onLogout(OtoSession s) {
        super.onLogout(s);
        // The no-trips container keeps its last visibility; only the rows are removed.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills each row from a MatchedRoute, with a background that fades from the unread to the read
     * colour once the mark-as-read animation runs.
     */
    public class MatchedRoutesListAdapter extends ArrayAdapter<MatchedRoutes.MatchedRoute> {
        /**
         * Start delay of the mark-as-read animation: 5 * 1000 = 5000 ms.
         */
        public static final int MARK_AS_READ_DELAY = 5 * 1000; // ms
        public final int COLOR_UNREAD = Base.getColor(R.color.item_bckgnd_unread);
        public final int COLOR_READ = Base.getColor(R.color.item_bckgnd);
        /**
         * Created once, by the first add; a non-null value also means the animation is already
         * scheduled.
         */
        ValueAnimator mColorAnimation;
        /**
         * Background of unread rows: COLOR_UNREAD before the animation, interpolated during it,
         * COLOR_READ after it ends.
         */
        private int mAnimatedColor = COLOR_UNREAD;

        public MatchedRoutesListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public void add(MatchedRoutes.MatchedRoute object) {
            super.add(object);
            // mColorAnimation is never cleared, so this runs once per adapter; rows added by later
            // loads show the current animated colour and are not sent by markAsRead.
            if (mColorAnimation == null) {
                scheduleMarkAsRead();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and looks up the child views only for a new row; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.matched_routes__item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.userPhoto = (UrlImageView) convertView.findViewById(R.id.route_user_photo);
                vh.routeType = convertView.findViewById(R.id.route_type);
                vh.username = (TextView) convertView.findViewById(R.id.route_user_name);
                vh.relationFrom = (IconTextView) convertView.findViewById(R.id.route_relation_from);
                vh.relationTo = (IconTextView) convertView.findViewById(R.id.route_relation_to);
                vh.relation = (IconTextView) convertView.findViewById(R.id.route_relation);
                vh.term = (IconTextView) convertView.findViewById(R.id.route_term);
                vh.price = (IconTextView) convertView.findViewById(R.id.route_price);
                vh.rooms = (IconTextView) convertView.findViewById(R.id.route_rooms);
                convertView.setTag(vh);
            }

            MatchedRoutes.MatchedRoute route = getItem(position);
            final ViewHolder vh = (ViewHolder) convertView.getTag();

            // The picture path is resolved against the API base URL before loading.
            vh.userPhoto.load(OtoApiUrl.getBaseUrl(route.user.pictureUrl));
            // A vehicle route gets the car icon, and any other type the person icon.
            Iconify.IconValue icValue = route.type == Type.VEHICLE ? Iconify.IconValue.oto_car : Iconify.IconValue.oto_person;
            IconDrawable typeIc = new IconDrawable(getContext(), icValue).sizeDp(25)
                    .colorRes(R.color.text_regular);
            ViewHelper.setBackground(vh.routeType, typeIc);
            vh.username.setText(route.user.display);

            // From
            IconDrawable diFrom = new IconDrawable(getContext(), Iconify.IconValue.oto_map_marker).colorRes(R.color.text_green).sizeDp(20);
            vh.relationFrom.setCompoundDrawablesWithIntrinsicBounds(diFrom, null, null, null);
            vh.relationFrom.setCompoundDrawablePadding(DisplayHelper.dip(5));
            // The from spot's full address is passed through GooglePlaces.getDecoratedLocation
            // before display.
            String from = route.getSpot(SearchRoutes.SpotType.FROM).address.getFullAddress();
            vh.relationFrom.setText(GooglePlaces.getDecoratedLocation(from));

            // To
            IconDrawable diTo = new IconDrawable(getContext(), Iconify.IconValue.oto_map_marker).colorRes(R.color.text_red).sizeDp(20);
            vh.relationTo.setCompoundDrawablesWithIntrinsicBounds(diTo, null, null, null);
            vh.relationTo.setCompoundDrawablePadding(DisplayHelper.dip(5));
            String to = route.getSpot(SearchRoutes.SpotType.TO).address.getFullAddress();
            vh.relationTo.setText(GooglePlaces.getDecoratedLocation(to));

            // Relation
            CharSequence relation = route.getDecoratedCitiesRelation();
            vh.relation.setText(relation);

            // The {oto-calendar} markup is drawn as an icon by IconTextView; the time is the one
            // at the from spot.
            vh.term.setText("{oto-calendar} " + route.friendlyTerm + ", " + route.getSpot(SearchRoutes.SpotType.FROM).timeAtPoint.toStringHM());

            // Price and seats apply only to vehicle routes; rooms of 0 or below shows the no-rooms
            // text, e.g. rooms = 2 shows "2 x {oto-seat}".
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
                // route.
                vh.price.setVisibility(View.GONE);
                vh.rooms.setVisibility(View.GONE);
            }

            // Read rows always get the read colour; unread rows follow the animation's current
            // colour.
            convertView.setBackgroundColor(route.isRead ? COLOR_READ : mAnimatedColor);
            return convertView;
        }

        /**
         * Animates from COLOR_UNREAD to COLOR_READ with ArgbEvaluator, which interpolates each
         * colour channel, over 1000 ms after a 5000 ms start delay. Each frame stores the colour
         * and refreshes the list so unread rows repaint.
         */
        private void scheduleMarkAsRead() {
            mColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), COLOR_UNREAD, COLOR_READ);
            mColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mAnimatedColor = (int) animator.getAnimatedValue();
                    // mAdapter is the fragment's field, which holds this same adapter.
                    mAdapter.notifyDataSetChanged();
                }
            });
            mColorAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Sends the ids of whichever rows the adapter holds when the animator reports
                    // its start.
                    markAsRead();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Pins the final colour to COLOR_READ and repaints once more after the last
                    // frame.
                    mAnimatedColor = COLOR_READ;
                    mAdapter.notifyDataSetChanged();
                }
            });

            mColorAnimation.setStartDelay(MARK_AS_READ_DELAY);
            mColorAnimation.setDuration(1000);
            mColorAnimation.start();
        }

        /**
         * Caches the row's child views so getView does not repeat findViewById for recycled rows.
         */
        class ViewHolder {
            public UrlImageView userPhoto;
            public View routeType;
            public TextView username;
            public IconTextView relationFrom, relationTo, relation;
            public IconTextView term;
            public IconTextView price;
            public IconTextView rooms;
        }
    }
}
