/*
 * Shows upcoming trips for the user's carnet groups, either as a short widget list or a longer
 * full list, and opens a conversation for a tapped trip. load checks the session and carnet
 * membership, asks RoutesManager for the first rows with this fragment as listener, and sets the
 * title. onLoad then refills the adapter and records when the data expires. onStart reloads only
 * once that time has passed, onLogin always reloads, and onLogout empties the list. The inner
 * adapter binds each trip to a recycled row through a view holder.
 */
package eu.quatavan.model.routes;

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

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.OtoPreferences;
import eu.quatavan.model.routes.api.UpcomingTrips.UpcomingTrip;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.DisplayHelper;

import java.util.Date;
import java.util.List;

public class CarnetUpcomingRoutesFragment extends BaseListFragment
    implements
        AdapterView.OnItemClickListener,
        RoutesManager.OnUpcomingTripsLoadListener
{
    /**
     * Also prefixes BUNDLE_KEY_MODE, so the argument key is specific to this class.
     */
    private static final String TAG         = CarnetUpcomingRoutesFragment.class.getCanonicalName();
    
    // Duration before data is load again (5 minutes)
    private static final long   EXPIRATION_TIME = 5 * 60 * 1000;
    
    // Modes
    public static final int     MODE_ALL                = 0;
    public static final int     MODE_WIDGET             = 1;
    
    /**
     * Callers put MODE_ALL or MODE_WIDGET under this key in the fragment arguments, and
     * onCreateView reads it.
     */
    public static final String  BUNDLE_KEY_MODE         = TAG + ".BUNDLE_KEY_MODE";

    /**
     * Row counts requested from offset 0: 20 rows in MODE_ALL and 5 in MODE_WIDGET.
     */
    private static int          MODE_ALL_NUM_ROWS       = 20;
    private static int          MODE_WIDGET_NUM_ROWS    = 5;
    
    /**
     * Stays MODE_WIDGET only when the fragment has no arguments at all.
     */
    private int                 mMode                   = MODE_WIDGET;
    
    private CarnetUpcomingRoutesListAdapter  mAdapter;
    
    /**
     * Starts at construction time, so isValid is false on the first onStart and the first start
     * always loads.
     */
    private Date                mExpirationTime         = new Date();
    
    private RoutesManager       mManager                = RoutesManager.getInstance();
    
    private IconTextView        mTitle;
    private RelativeLayout      mNoTripsContainer;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Which mode is requested?
        if (getArguments() != null)
        {
            // If arguments exist but lack the key, getInt returns 0, which selects MODE_ALL rather
            // than the widget default.
            mMode = getArguments().getInt(BUNDLE_KEY_MODE);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.carnet_upcoming_routes__fragment, container, false);
     
        mTitle = (IconTextView)view.findViewById(R.id.carnet_upcoming_title);
        mTitle.setText(R.string.carnet_upcoming_title);
        mNoTripsContainer = (RelativeLayout)view.findViewById(R.id.carnet_upcoming_no_trips_container);
        // Hidden until onLoad reports an empty result, so the empty message never shows before
        // data arrives.
        mNoTripsContainer.setVisibility(View.GONE);
        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Initialize and set adapter
        mAdapter = new CarnetUpcomingRoutesListAdapter(getActivity());
        // Created here rather than in onCreateView because it needs the activity as context and
        // the list view from the inflated layout.
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Example: data loaded at time t stays valid until t + 5 min, so a start at t + 3 min
        // keeps it and a start at t + 6 min reloads.
        if (!isValid())
        {
            load();
        }
    }
    
    /**
     * Load upcoming trips.
     */
    public void load()
    {
        OtoPreferences.User user    = OtoPreferences.getInstance().getUser();
        boolean isLogged            = OtoSession.getInstance().isLogged();
        
        // A live session and carnet membership are both required. Otherwise the whole fragment
        // view is hidden and nothing is requested.
        if (isLogged && user.isCarnetMember())
        {
            // Both modes start at offset 0 and differ only in row count. A mode other than 0 or 1
            // sends no request but still sets the title and shows the view. Results come back
            // later through onLoad.
            switch (mMode)
            {
                case MODE_ALL:
                    setProgressBarVisibility(View.VISIBLE);
                    mManager.loadCarnetUpcomingRoutes(0, MODE_ALL_NUM_ROWS, user.getCarnetIds(), this);
                    break;
                
                case MODE_WIDGET:
                    setProgressBarVisibility(View.VISIBLE);
                    mManager.loadCarnetUpcomingRoutes(0, MODE_WIDGET_NUM_ROWS, user.getCarnetIds(), this);
                    break;
            }
            
            // With exactly one membership, its group name fills the title. Zero or several
            // memberships use the multi-member title.
            if (user.memberships.size() == 1)
            {
                // The map has exactly one entry here, so the first value from the iterator is that
                // group.
                String groupName = user.memberships.entrySet().iterator().next().getValue().name;
                mTitle.setText(getString(R.string.carnet_upcoming_title, groupName));
            }
            else
            {
                mTitle.setText(getString(R.string.carnet_upcoming_title_multimember));
            }
            
            getView().setVisibility(View.VISIBLE);
        }
        else
        {
            getView().setVisibility(View.GONE);
        }
    }
    
    /**
     * Implements {@link RoutesManager.OnUpcomingTripsLoadListener#onLoad} callback.
     */
    @Override 
    public void onLoad(List<UpcomingTrip> list, int foundRows)
    {
        // The callback can arrive after the fragment is detached or after a logout. The result is
        // then dropped and the expiration is not advanced, so the next onStart loads again.
        if (isAdded() && OtoSession.getInstance().isLogged())
        {
            setProgressBarVisibility(View.GONE);
            
            // Data expires after 5 minutes
            mExpirationTime = new Date(System.currentTimeMillis() + EXPIRATION_TIME);
            
            // Update view
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();
            mAdapter.addAll(list);
            mAdapter.notifyDataSetChanged();
            
            // Driven by the adapter count after the refill: an empty result shows the message, and
            // any trip hides it.
            mNoTripsContainer.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        UpcomingTrip route = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        // The trip's conversation bundle goes to ConversationActivity as an extra under a fully
        // spelled-out key string.
        intent.putExtra("eu.quatavan.ConversationFragment.BUNDLE_KEY_CONVERSATION_CONTEXT", route.getConversationBundle());
        startActivity(intent);
    }
    
    /**
     * @return whether loaded data has not expired yet.
     */
    private boolean isValid()
    {
        Date now = new Date();
        // Strictly after, so data whose expiration equals the current instant counts as expired.
        return mExpirationTime.after(now);
    }
    
    @Override
    public void onLogin(OtoSession session)
    {
        super.onLogin(session);
        // Reloads on login regardless of expiration, because load also sets visibility and title
        // from the new session.
        load();
    }
    
    @Override
    public void onLogout(OtoSession session)
    {
        super.onLogout(session);
        // Only the rows are removed. The title, visibility and no-trips message keep their last
        // state.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Array-backed adapter whose rows are inflated by createView and bound in getView.
     */
    private class CarnetUpcomingRoutesListAdapter extends ArrayAdapter<UpcomingTrip>
    {
        private Context mContext;
        
        /**
         * Constructor.
         * @param context
         */
        public CarnetUpcomingRoutesListAdapter(Context context)
        {
            // Resource id 0 because getView is overridden and inflates rows itself, so
            // ArrayAdapter's own row inflation is never used.
            super(context, 0);
            mContext = context;
        }
        
        /**
         * Creates a new view.
         * @param parent
         * @return the new view
         */
        public View createView(ViewGroup parent)
        {
            // Inflated with the parent for layout parameters but not attached; the list view
            // attaches the row itself.
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.carnet_upcoming_routes__item, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.container    = (ViewGroup)convertView.findViewById(R.id.carnet_upcoming_container);
            vh.userphoto    = (UrlImageView)convertView.findViewById(R.id.carnet_upcoming_userphoto);
            vh.username     = (TextView)convertView.findViewById(R.id.carnet_upcoming_username);
            vh.typeDescription = (TextView)convertView.findViewById(R.id.carnet_upcoming_type_description);
            vh.relationFrom = (TextView)convertView.findViewById(R.id.carnet_upcoming_relation_from);
            vh.relationTo   = (TextView)convertView.findViewById(R.id.carnet_upcoming_relation_to);
            vh.termDate     = (TextView)convertView.findViewById(R.id.carnet_upcoming_term_date);
            vh.termTime     = (TextView)convertView.findViewById(R.id.carnet_upcoming_term_time);
            // The holder is stored as the tag so getView finds a recycled row's child views
            // without new lookups.
            convertView.setTag(vh);
            return convertView;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row passed in by the list is reused; only a missing one is inflated.
            if (convertView == null)
            {
                convertView = createView(parent);
            }
            
            ViewHolder vh = (ViewHolder)convertView.getTag();

            // Get upcoming route
            UpcomingTrip route = getItem(position);
            
            // Set user photo
            vh.userphoto.load(OtoApiUrl.getBaseUrl(route.user.pictureUrl));
            
            // Set username
            vh.username.setText(route.user.display);
            
            // Set description
            switch (route.type)
            {
                case VEHICLE:
                    vh.typeDescription.setText(getString(R.string.carnet_upcoming_type_description_driver));
                    break;
                case PERSON:
                    vh.typeDescription.setText(getString(R.string.carnet_upcoming_type_description_passenger));
                    break;
                default:
                    // Rows are recycled, so clearing the text stops a trip of another type from
                    // showing the previous row's description.
                    vh.typeDescription.setText(null);
                    break;
            }
            
            // Set from
            IconDrawable iconFrom = new IconDrawable(mContext, Iconify.IconValue.oto_map_marker)
                .colorRes(R.color.text_green)
                .sizeDp(20);
            vh.relationFrom.setCompoundDrawablesWithIntrinsicBounds(iconFrom, null, null, null);
            vh.relationFrom.setCompoundDrawablePadding(DisplayHelper.dip(5));
            
            // Set to
            IconDrawable iconTo = new IconDrawable(mContext, Iconify.IconValue.oto_map_marker)
                .colorRes(R.color.text_red)
                .sizeDp(20);
            vh.relationTo.setCompoundDrawablesWithIntrinsicBounds(iconTo, null, null, null);
            vh.relationTo.setCompoundDrawablePadding(DisplayHelper.dip(5));
            
            vh.relationFrom.setText(GooglePlaces.getDecoratedLocation(route.addressFrom.getFullAddress()));
            vh.relationTo.setText(GooglePlaces.getDecoratedLocation(route.addressTo.getFullAddress()));
            
            vh.termDate.setText(getString(R.string.carnet_upcoming_term_date, route.friendlyTerm));
            // The date line formats friendlyTerm into a string resource, and the time line shows
            // the start as hours and minutes.
            vh.termTime.setText(route.tStart.toStringHM());
            
            return convertView;
        }
        
        /**
         * Holds one row's child views, filled once in createView and read on every bind.
         */
        class ViewHolder
        {
            public ViewGroup    container;
            public UrlImageView userphoto;
            public TextView     username;
            public TextView     typeDescription;
            public TextView     relationFrom;
            public TextView     relationTo;
            public TextView     termDate;
            public TextView     termTime;
        }
    }
}
