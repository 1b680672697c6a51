/*
 * Builds and binds one row of the upcoming-trips list for a single trip, and handles that row's
 * menus and actions. getView inflates the row through createView on first use. It then fills in
 * the addresses, the term, the seat count and a list of people. generateActionPersons derives that
 * list once and caches it in mActionPersons: for a reservation it is the trip's user, and for a
 * route it is the subscribers merged with the seat passengers by user id. The same list feeds the
 * conversation items in the context menu and the watcher names in the depart dialog. Choices from
 * the context menu and from the panel popup both go through onMenuItemClick, and every server
 * action it starts ends by reloading the owning fragment and resynchronizing subscriptions.
 */
package eu.quatavan.model.routes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import eu.quatavan.widget.UrlImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.fragment.TimePickerDialogFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.conversations.ConversationsManager;
import eu.quatavan.model.reservations.ReservationsManager;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.routes.api.UpcomingTrips;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Class that represents single trip in the UpcomingTrips Activity/Fragment list.
 * These items are actually fully functional mini-Views.
 */
public class UpcomingTripItem implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
    private static final String TAG = UpcomingTripItem.class.getCanonicalName();
    private static final int MENU_UPCOMING_GROUP_ID = R.id.menu_upcoming_group_id;

    /**
     * Length in minutes of one step for the earlier/later departure options; a menu option for
     * period n shifts the start by n times this value.
     */
    private static final int DEPART_TIME_PERIOD_MINS = 5; // Time periods
    private static final int DEPART_LATER_NUM_OPTIONS = 3; // Number of options
    /**
     * Base id for the "later" options. Their ids are this base plus the period number 1..3, so
     * 2002..2004, and onMenuItemClick subtracts the base to recover the period.
     */
    private static final int DEPART_LATER_MENU_FIRST = 2001;
    private static final int DEPART_EARLIER_NUM_OPTIONS = 3;
    /**
     * Base id for the "earlier" options, giving ids 1002..1004. This range does not overlap the
     * later range, so onMenuItemClick can tell the two kinds apart by id alone.
     */
    private static final int DEPART_EARLIER_MENU_FIRST = 1001;

    /**
     * Cached child views of one inflated row, stored as the row's tag by createView and read back
     * by getView.
     */
    class ViewHolder {
        public ViewGroup container;
        public ImageView type;
        public TextView relationFrom;
        public TextView relationTo;
        public TextView term;
        public IconButton btnOptions;
        public IconTextView seats;
        public LinearLayout personsContainer;
        public TextView personsCaption; // "Driving with" / "Watching"
        /**
         * Grows to the largest number of people any bound trip has needed; getView never removes
         * entries, it only hides the surplus rows.
         */
        public List<ViewHolderPerson> personsItems;

        public ViewGroup panelContainer;
        public ImageView panelIcon;
        public IconButton panelBtnPrimary; // Leave Now
        public IconButton panelBtnOptions; // Options
    }

    /**
     * Views of one person row inside personsContainer; getView stores the person's user id as the
     * container's tag.
     */
    class ViewHolderPerson {
        public UrlImageView photo;
        public TextView username;
        public RelativeLayout container;
    }

    /**
     * One person shown on the row and offered as a conversation target; conversationIntent is
     * attached to that person's context-menu item.
     */
    private static class ActionPerson {
        public int idUser;
        public String displayName;
        public Intent conversationIntent;
        public String pictureUrl;
        public boolean isPassenger = false; // passenger vs watcher
    }

    /**
     * Obtained from fragment.getActivity(). onMenuItemClick casts it to FragmentActivity and to
     * BaseActionBarActivity, so the fragment must be attached to an activity of both kinds.
     */
    private Context mContext;
    private UpcomingTrips.UpcomingTrip mTrip;
    private UpcomingTripsFragment mFragment;
    /**
     * Lazily built by getActionPersons and keyed by user id. SparseArray keeps its keys sorted, so
     * valueAt order is ascending user id.
     */
    private SparseArray<ActionPerson> mActionPersons;

    /**
     * Needs an attached fragment, since the context is taken from getActivity() at construction
     * time.
     */
    public UpcomingTripItem(UpcomingTripsFragment fragment, UpcomingTrips.UpcomingTrip trip) {
        mContext = fragment.getActivity();
        mFragment = fragment;
        mTrip = trip;
    }

    public int getIdRoute() {
        return mTrip.idRoute;
    }

    /**
     * Follows the adapter recycling pattern: a null convertView is inflated here, and otherwise
     * the recycled row's ViewHolder is rebound to this trip.
     */
    public View getView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(parent);
        }
        ViewHolder vh = (ViewHolder) convertView.getTag();

        // Set trip type icon & style
        Iconify.IconValue icType;
        if (mTrip.type == Type.VEHICLE) {
            icType = Iconify.IconValue.oto_car;
        } else { // PERSON
            icType = Iconify.IconValue.oto_person;
        }
        IconDrawable icon = new IconDrawable(mContext, icType).colorRes(R.color.text_regular);
        vh.type.setImageDrawable(icon);
        // TODO paste relation icon?
        vh.type.setVisibility(View.GONE);

        // Make relation's icons
        IconDrawable iconFrom = new IconDrawable(mContext, Iconify.IconValue.oto_map_marker).colorRes(R.color.text_green).sizeDp(20);
        vh.relationFrom.setCompoundDrawablesWithIntrinsicBounds(iconFrom, null, null, null);
        vh.relationFrom.setCompoundDrawablePadding(DisplayHelper.dip(5));
        IconDrawable iconTo = new IconDrawable(mContext, Iconify.IconValue.oto_map_marker).colorRes(R.color.text_red).sizeDp(20);
        vh.relationTo.setCompoundDrawablesWithIntrinsicBounds(iconTo, null, null, null);
        vh.relationTo.setCompoundDrawablePadding(DisplayHelper.dip(5));

        // Route details
        vh.relationFrom.setText(GooglePlaces.getDecoratedLocation(mTrip.addressFrom.getFullAddress()));
        vh.relationTo.setText(GooglePlaces.getDecoratedLocation(mTrip.addressTo.getFullAddress()));
        // The term combines the friendly day text with the start time as hours and minutes.
        vh.term.setText(String.format("%s, %s", mTrip.friendlyTerm, mTrip.tStart.toStringHM()));
        // "{oto-seat}" is an Iconify token that the IconTextView renders as an icon, so the text
        // reads as a count followed by a seat icon.
        vh.seats.setText(mTrip.seats.size() + " x {oto-seat}");

        // Make person items
        SparseArray<ActionPerson> listPersons = getActionPersons();
        // Adds person rows only when the recycled holder has fewer rows than this trip has people.
        // For example, a holder with 1 row bound to a trip with 3 people inflates 2 more rows.
        while (vh.personsItems.size() < listPersons.size()) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.upcoming_trips__item_person, vh.personsContainer, false);
            vh.personsContainer.addView(v);
            ViewHolderPerson vhp = new ViewHolderPerson();
            vhp.photo = (UrlImageView) v.findViewById(R.id.upcoming_person_photo);
            vhp.username = (TextView) v.findViewById(R.id.upcoming_person_username);
            vhp.container = (RelativeLayout) v.findViewById(R.id.upcoming_person_container);
            vh.personsItems.add(vhp);
        }
        // Binds people in ascending user-id order; person i is shown in row i.
        for (int i = 0; i < listPersons.size(); i++) {
            ActionPerson ap = listPersons.valueAt(i);
            ViewHolderPerson vhp = vh.personsItems.get(i);

            // Picture
            // TODO crop image to fit oval shape?
            vhp.photo.load(OtoApiUrl.getBaseUrl(ap.pictureUrl));

            // Username
            if (ap.isPassenger) {
                String passengerPostfix = mContext.getString(R.string.upcoming_passenger_postfix);
                SpannableStringBuilder ssb = new SpannableStringBuilder(ap.displayName);
                ssb.append(' ');
                ssb.append(passengerPostfix);
                // Italicizes only the postfix. For a 3-character name and a 9-character postfix
                // the builder is 13 characters long, so the span covers indices 4 to 13.
                ssb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC),
                        ssb.length() - passengerPostfix.length(), ssb.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                vhp.username.setText(ssb);
            } else {
                vhp.username.setText(ap.displayName);
            }

            vhp.container.setVisibility(View.VISIBLE);

            // Store user id
            vhp.container.setTag(ap.idUser);
        }
        // Hides rows left over from an earlier binding. For example, a recycled holder with 3 rows
        // bound to a trip with 1 person hides rows 1 and 2.
        for (int i = listPersons.size(); i < vh.personsItems.size(); i++) {
            ViewHolderPerson vhp = vh.personsItems.get(i);
            vhp.container.setVisibility(View.GONE);
        }
        // A reservation lists the person being travelled with, while routes list watchers and
        // passengers, so the caption differs by trip type.
        if (listPersons.size() > 0) {
            if (mTrip.type == Type.RESERVATION) {
                vh.personsCaption.setText(R.string.upcoming_driving_with);
                vh.personsContainer.setVisibility(View.VISIBLE);
            } else { // PERSON or VEHICLE
                vh.personsCaption.setText(R.string.upcoming_watching);
                vh.personsContainer.setVisibility(View.VISIBLE);
            }
        } else {
            vh.personsContainer.setVisibility(View.GONE);
        }

        // Make panel view
        AlarmSubscription alarm = SubscriptionsManager.getInstance().getAlarm(mTrip.idRoute);
        // A trip counts as unlocked only when an alarm exists for the route and that alarm reports
        // itself unlocked for this trip's date.
        boolean isUnlocked = alarm != null && alarm.isUnlocked(mTrip.date);
        boolean isProperType = (mTrip.type == Type.PERSON) || (mTrip.type == Type.VEHICLE);
        // The panel is currently never shown in the list
        isProperType = false;
        isUnlocked = false;
        if (isUnlocked && isProperType) {
            // The panel buttons route their clicks to onClick in this item.
            vh.panelContainer.setVisibility(View.VISIBLE);
            vh.panelBtnPrimary.setOnClickListener(this);
            vh.panelBtnOptions.setOnClickListener(this);
        } else {
            vh.panelContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * If this trip is unlocked (i.e. has associated alarm) and is a route trip, return
     * a dialog fragment with the trip data, otherwise null.
     */
    public DialogFragment getDepartDialogIfAllowed() {
        AlarmSubscription alarm = SubscriptionsManager.getInstance().getAlarm(mTrip.idRoute);
        boolean isUnlocked = (alarm != null && alarm.isUnlocked(mTrip.date));
        boolean isProperType = (mTrip.type == Type.PERSON) || (mTrip.type == Type.VEHICLE);
        if (isUnlocked && isProperType) {
            SparseArray<ActionPerson> persons = getActionPersons();
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < persons.size(); i++) {
                // keyAt followed by get returns the same entry as valueAt(i).
                names.add(persons.get(persons.keyAt(i)).displayName);
            }
            UpcomingTripDialogFragment.DialogTripData dialogTripData = new UpcomingTripDialogFragment.DialogTripData();
            dialogTripData.idRoute = mTrip.idRoute;
            dialogTripData.from = mTrip.addressFrom.getFullAddress();
            dialogTripData.to = mTrip.addressTo.getFullAddress();
            dialogTripData.term = String.format("%s, %s", mTrip.friendlyTerm, mTrip.tStart.toStringHM());
            dialogTripData.date = mTrip.date;
            dialogTripData.tStart = mTrip.tStart;
            dialogTripData.watchers = names.toArray(new String[names.size()]);
            Bundle args = new Bundle();
            args.putSerializable(UpcomingTripDialogFragment.KEY_TRIP_DATA, dialogTripData);
            UpcomingTripDialogFragment fragment = new UpcomingTripDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
        return null;
    }


    /**
     * The ViewHolder is attached as the tag because getView casts convertView.getTag() and
     * requires it. The panel options button is registered for a context menu with the hosting
     * activity on every newly inflated row.
     */
    public View createView(ViewGroup parent) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.upcoming_trips__item, parent, false);

        ViewHolder vh = new ViewHolder();
        vh.container = (ViewGroup) convertView.findViewById(R.id.upcoming_container);
        vh.type = (ImageView) convertView.findViewById(R.id.upcoming_type_icon);
        vh.relationFrom = (TextView) convertView.findViewById(R.id.upcoming_relation_from);
        vh.relationTo = (TextView) convertView.findViewById(R.id.upcoming_relation_to);
        vh.term = (TextView) convertView.findViewById(R.id.upcoming_term);
        vh.seats = (IconTextView) convertView.findViewById(R.id.upcoming_seats);
        vh.btnOptions = (IconButton) convertView.findViewById(R.id.upcoming_btn_options);
        vh.personsContainer = (LinearLayout) convertView.findViewById(R.id.upcoming_persons_container);
        vh.personsCaption = (TextView) convertView.findViewById(R.id.upcoming_persons_caption);
        vh.personsItems = new ArrayList<ViewHolderPerson>();

        vh.panelContainer = (ViewGroup) convertView.findViewById(R.id.upcoming_panel_container);
        vh.panelIcon = (ImageView) convertView.findViewById(R.id.upcoming_panel_icon);
        vh.panelBtnPrimary = (IconButton) convertView.findViewById(R.id.upcoming_panel_btn_primary);
        vh.panelBtnOptions = (IconButton) convertView.findViewById(R.id.upcoming_panel_btn_options);

        convertView.setTag(vh);
        mFragment.getActivity().registerForContextMenu(vh.panelBtnOptions);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Pressing "Leave Now" first disables the whole panel, so a second tap cannot send the
            // request again, and then confirms the trip at its current start time.
            case R.id.upcoming_panel_btn_primary: // "Leave Now" clicked
                // Disable panel interaction to prevent repeated clicks
                // TODO make opacity effect and apply to all interactive items in list container
                ViewHelper.disableHierarchy((ViewGroup) ViewHelper.closest(R.id.upcoming_panel_container, v));
                setTripDateTime(mTrip.tStart);
                break;
            case R.id.upcoming_panel_btn_options:
                // Shows a popup anchored to the button; its choices return through
                // onMenuItemClick.
                showPanelOptionsPopup(v);
                break;
        }
    }

    /**
     * Fills the row's main context menu and titles it; the selection then comes back through
     * onContextItemSelected.
     */
    public void showOptionsContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = mFragment.getActivity().getMenuInflater();
        fillOptionsMenu(menu, v, inflater);
        menu.setHeaderTitle(R.string.upcoming_context_menu_title);
    }

    public void showPanelOptionsContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = mFragment.getActivity().getMenuInflater();
        fillPanelOptionsMenu(menu, v, inflater);
        menu.setHeaderTitle(R.string.upcoming_context_menu_title);
    }

    /**
     * Lets context menus and the panel popup share one handler. It returns false for the
     * conversation items, whose id is 0, which leaves those items to their attached intent.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Log.d(TAG, "onContextItemSelected: itemId=" + item.getItemId() + ", item=" + item);
        return onMenuItemClick(item);
    }


    /**
     * Starts from the upcoming_context resource. Reservations lose the change-time action, and one
     * conversation item is then added per person, in ascending user-id order.
     */
    private void fillOptionsMenu(Menu menu, View v, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.upcoming_context, menu);

        // Change visibility
        if (mTrip.type == Type.RESERVATION) {
            menu.removeItem(R.id.action_change_time);
        }

        // TODO order ConversationActivities by date desc/asc
        SparseArray<ActionPerson> personList = getActionPersons();
        for (int i = 0; i < personList.size(); i++) {
            ActionPerson actionPerson = personList.valueAt(i);
            String title = mContext.getString(R.string.upcoming_conversation_with, actionPerson.displayName);
            // Every conversation item has id 0, so onMenuItemClick falls through to its default
            // branch, finds neither offset in range and reports the item as unhandled.
            menu.add(R.id.menu_upcoming_group_id, 0, 0, title).setIntent(actionPerson.conversationIntent);
        }

        // Every item, whether inflated or added, gets v as its action view.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setActionView(v);
        }
    }

    /**
     * Computes the list once per item instance. Later changes to mTrip are not reflected unless a
     * new UpcomingTripItem is created.
     */
    private SparseArray<ActionPerson> getActionPersons() {
        if (mActionPersons == null) {
            mActionPersons = generateActionPersons();
        }
        return mActionPersons;
    }

    /**
     * For a reservation, returns only the trip's user, whose conversation uses the trip's
     * conversation bundle. For a route, adds each subscriber once, then merges in the seat
     * passengers. A passenger who is already a subscriber is upgraded in place, so each user id
     * appears at most once.
     */
    private SparseArray<ActionPerson> generateActionPersons() {
        SparseArray<ActionPerson> list = new SparseArray<UpcomingTripItem.ActionPerson>();
        if (mTrip.type == Type.RESERVATION) {
            Intent intent = new Intent(mContext, ConversationActivity.class);
            // The extra key is a literal string, so it has to match the key the receiving
            // conversation screen reads.
            intent.putExtra("eu.quatavan.ConversationFragment.BUNDLE_KEY_CONVERSATION_CONTEXT", mTrip.getConversationBundle());
            ActionPerson ap = new ActionPerson();
            ap.displayName = mTrip.user.display;
            ap.idUser = mTrip.user.idUser;
            ap.pictureUrl = mTrip.user.pictureUrl;
            ap.conversationIntent = intent;
            list.append(mTrip.user.idUser, ap);
        } else { // route
            // From subscribers
            Intent intent;
            if (mTrip.subscribers != null && mTrip.subscribers.size() > 0) {
                for (UpcomingTrips.User subscriber : mTrip.subscribers) {
                    // Skips repeated subscribers: the first entry for a user id is kept and later
                    // duplicates are ignored.
                    if (list.indexOfKey(subscriber.idUser) < 0) { // such user not yet added
                        intent = new Intent(mContext, ConversationActivity.class);
                        ConversationsManager.ConversationContext conversationContext = mTrip.getConversationBundle();
                        // The subscriber's conversation context is addressed to that subscriber
                        // through idUserTo.
                        conversationContext.idUserTo = subscriber.idUser;
                        intent.putExtra("eu.quatavan.ConversationFragment.BUNDLE_KEY_CONVERSATION_CONTEXT", conversationContext);
                        ActionPerson ap = new ActionPerson();
                        ap.displayName = subscriber.display;
                        ap.idUser = subscriber.idUser;
                        ap.pictureUrl = subscriber.pictureUrl;
                        ap.conversationIntent = intent;
                        list.append(subscriber.idUser, ap);
                    }
                }
            }
            // From seats
            if (mTrip.seats != null && mTrip.seats.size() > 0) {
                for (UpcomingTrips.Seat seat : mTrip.seats) {
                    // Null seats are skipped.
                    if (seat == null) continue;
                    intent = new Intent(mContext, ConversationActivity.class);
                    // Seat conversations are opened by reservation id instead of by a conversation
                    // context.
                    intent.putExtra("eu.quatavan.ConversationFragment.BUNDLE_KEY_RESERVATION_ID", seat.idReservation);

                    // A passenger who was not a subscriber is added with the short name from the
                    // seat's user record and marked as a passenger.
                    if (list.indexOfKey(seat.idPassenger) < 0) { // new passenger
                        ActionPerson ap = new ActionPerson();
                        ap.displayName = seat.user.shortName;
                        ap.idUser = seat.idPassenger;
                        ap.pictureUrl = seat.user.pictureUrl;
                        ap.conversationIntent = intent;
                        ap.isPassenger = true;
                        list.append(seat.idPassenger, ap);
                    } else { // Updates existing subscriber to passenger,
                        // also updates the intent as seat is now actual
                        // TODO reservation conversations should have higher priority
                        ActionPerson ap = list.get(seat.idPassenger);
                        ap.isPassenger = true;
                        ap.conversationIntent = intent;
                    }
                }
            }
        }
        return list;
    }

    /**
     * The earlier options are offered only while there is room before departure. With departure at
     * 10:00 and the clock at 09:40, the one-minute margin gives 09:41, a 19-minute gap, and 19 / 5
     * = 3 periods. That yields earlier items 1004, 1003 and 1002 for 15, 10 and 5 minutes. The
     * later items 2002..2004 are always added.
     */
    private void fillPanelOptionsMenu(Menu menu, View v, MenuInflater menuInflater) {
        Calendar departTime = GregorianCalendar.getInstance();
        departTime.setTime(mTrip.date);
        // tStart holds a time of day in milliseconds, which is added to the trip's date. A day's
        // worth of milliseconds (86,400,000) fits in an int.
        departTime.add(Calendar.MILLISECOND, (int) mTrip.tStart.getTime());
        // Adding one minute to the current time means an earlier option needs at least one full
        // period after that margin. With 7 minutes left, only the 5-minute option appears.
        Date now = new Date(System.currentTimeMillis() + 60000); // 60'' delta
        int periods = (int) Math.floor(((departTime.getTimeInMillis() - now.getTime()) / (60000 * DEPART_TIME_PERIOD_MINS)));
        // Caps the count at three options. A departure time already past makes periods zero or
        // negative, so the loop below adds no earlier items.
        periods = Math.min(DEPART_LATER_NUM_OPTIONS, periods);
        for (int i = periods; i > 0; i--) {
            menu.add(R.id.menu_upcoming_group_id, i + DEPART_EARLIER_MENU_FIRST, 0, mContext.getString(R.string.upcoming_menu_option_earlier, i * DEPART_TIME_PERIOD_MINS));
        }
        // +5
        for (int i = 1; i <= DEPART_LATER_NUM_OPTIONS; i++) {
            menu.add(R.id.menu_upcoming_group_id, i + DEPART_LATER_MENU_FIRST, 0, mContext.getString(R.string.upcoming_menu_option_later, i * DEPART_TIME_PERIOD_MINS));
        }
        // Custom time, not going, route details
        menu.add(R.id.menu_upcoming_group_id, R.id.action_change_time, 0, mContext.getString(R.string.action_upcoming_custom_time));
        menu.add(R.id.menu_upcoming_group_id, R.id.action_not_going, 0, mContext.getString(R.string.action_upcoming_not_going));
        menu.add(R.id.menu_upcoming_group_id, R.id.action_show_route_details, 0, mContext.getString(R.string.action_upcoming_show_route_details));
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setActionView(v);
        }
        // TODO compact popup menu style
    }

    private void showPanelOptionsPopup(View v) {
        // The popup uses this item as its listener, so its choices go to onMenuItemClick just like
        // context-menu choices.
        PopupMenu popup = new PopupMenu(mContext, v);
        popup.setOnMenuItemClickListener(this);
        fillPanelOptionsMenu(popup.getMenu(), v, popup.getMenuInflater());
        popup.show();
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        switch (id) {
            // Opens a time picker seeded with the current start. Only the hour and minute of the
            // chosen time are used, because setTripDateTime keeps the trip's date.
            case R.id.action_change_time:
                TimePickerDialogFragment fragment = new TimePickerDialogFragment();
                Bundle args = new Bundle();
                args.putSerializable(TimePickerDialogFragment.KEY_TIME_DATE, mTrip.tStart);
                fragment.setArguments(args);
                fragment.setResultListener(new PreferenceManager.OnActivityResultListener() {

                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        Date time = (Date) data.getSerializableExtra(TimePickerDialogFragment.KEY_TIME_DATE);
                        Log.d(TAG, "TimePickerDialogFragment: time=" + time + ", t2=" + new eu.quatavan.api.gson.Time(time.getTime()));
                        setTripDateTime(new eu.quatavan.api.gson.Time(time.getTime()));
                        return true;
                    }
                });
                fragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "time_picker");
                handled = true;
                break;

            case R.id.action_show_route_details:
                Intent intent = new Intent(mContext, RouteDetailsActivity.class);
                // Route details receive the trip's conversation bundle as their route context.
                intent.putExtra(eu.quatavan.model.route.RouteDetailsFragment.KEY_ROUTE_CONTEXT, mTrip.getConversationBundle());
                ((BaseActionBarActivity) mContext).startActivity(intent);
                handled = true;
                break;

            case R.id.action_not_going:
                // For a reservation, "not going" cancels the current user's own seat; for a route,
                // it cancels the whole trip on this date.
                if (mTrip.type == Type.RESERVATION) {
                    cancelTripReservation();
                } else {
                    cancelTrip();
                }
                handled = true;
                break;

            default:
                // Check minutes early
                int ePeriod = id - DEPART_EARLIER_MENU_FIRST;
                if (ePeriod > 0 && ePeriod <= DEPART_EARLIER_NUM_OPTIONS) {
                    eu.quatavan.api.gson.Time tripStart = new eu.quatavan.api.gson.Time(mTrip.tStart.getTime() - ePeriod * DEPART_TIME_PERIOD_MINS * 60000);
                    setTripDateTime(tripStart);
                    handled = true;
                    break;
                }
                // Id 2004 gives lPeriod 3, so the start moves 15 minutes later. Any id in neither
                // range, such as the conversation items' 0, ends with handled false.
                int lPeriod = id - DEPART_LATER_MENU_FIRST;
                if (lPeriod > 0 && lPeriod <= DEPART_LATER_NUM_OPTIONS) {
                    eu.quatavan.api.gson.Time tripStart = new eu.quatavan.api.gson.Time(mTrip.tStart.getTime() + lPeriod * DEPART_TIME_PERIOD_MINS * 60000);
                    setTripDateTime(tripStart);
                    handled = true;
                    break;
                }
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Keeps the calendar day of mTrip.date and replaces the hour and minute with those of
     * tripStart. Seconds and milliseconds are cleared. For example, a 08:30 start moved 5 minutes
     * earlier is sent as 08:25:00.000 on the trip's day.
     */
    private void setTripDateTime(eu.quatavan.api.gson.Time tripStart) {
        Calendar departureDate = new GregorianCalendar();
        departureDate.setTime(mTrip.date);
        departureDate.set(Calendar.HOUR_OF_DAY, tripStart.getHours());
        departureDate.set(Calendar.MINUTE, tripStart.getMinutes());
        departureDate.clear(Calendar.SECOND);
        departureDate.clear(Calendar.MILLISECOND);
        Log.d(TAG, "setTripDateTime: idRoute=" + mTrip.idRoute + ", date=" + departureDate.getTime());

        // The list is reloaded and subscriptions resynchronized whether or not the update
        // succeeded, so the row reflects the server's state either way.
        RoutesManager.OnActionCompleteListener listener = new RoutesManager.OnActionCompleteListener() {
            @Override
            public void onActionComplete(boolean success) {
                mFragment.load();
                SubscriptionsManager.getInstance().synchronizeSubscriptions(null);
            }
        };
        RoutesManager.getInstance().setTripDateTime(mTrip.idRoute, departureDate.getTime(), listener, mFragment.getActivity());
    }

    private void cancelTripReservation() {
        // Finds the seat whose passenger is the signed-in user. If several seats match, the last
        // one found is cancelled, and nothing is sent when none match.
        UpcomingTrips.Seat mineSeat = null;
        for (UpcomingTrips.Seat seat : mTrip.seats) {
            if (seat != null && seat.idPassenger == OtoPreferences.getInstance().getUser().idUser) {
                mineSeat = seat;
            }
        }
        if (mineSeat != null) {
            // After the cancellation completes, the list is reloaded and subscriptions
            // resynchronized without checking the result flag.
            ReservationsManager.OnReservationStatusListener listener = new ReservationsManager.OnReservationStatusListener() {
                @Override
                public void onReservationStatus(boolean succes) {
                    mFragment.load();
                    SubscriptionsManager.getInstance().synchronizeSubscriptions(null);
                }
            };
            ReservationsManager.getInstance().cancelTrip(mineSeat.idReservation, mTrip.date, listener);
        }
    }

    /**
     * Cancels this route's trip for mTrip.date only, then reloads and resynchronizes regardless of
     * success.
     */
    private void cancelTrip() {
        Log.d(TAG, "cancelTrip: idRoute=" + mTrip.idRoute + ", date=" + DateUtils.format(DateUtils.Format.OTO_DATETIME, mTrip.date));
        RoutesManager.OnActionCompleteListener listener = new RoutesManager.OnActionCompleteListener() {
            @Override
            public void onActionComplete(boolean success) {
                mFragment.load();
                SubscriptionsManager.getInstance().synchronizeSubscriptions(null);
            }
        };
        RoutesManager.getInstance().cancelTrip(mTrip.idRoute, mTrip.date, listener, mFragment.getActivity());
    }

}
