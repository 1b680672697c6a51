/*
 * Wraps one upcoming trip, either a route or a single reservation, as a card in an expandable
 * list. The title view shows a caption plus match and people counters. The content view lists the
 * other people on the trip, with links to their conversations. Those people are derived once from
 * the trip and cached, and the same cache feeds the long-press context menu. Context menu and
 * popup menu selections both end in onMenuItemClick, which opens route or reservation details.
 * Views are recycled through tags holding view holders, so convertView must come from this class's
 * own create methods.
 */
package eu.quatavan.model.route;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FlowLayout;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.model.conversation.ConversationFragment;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.reservation.ReservationUsers;
import eu.quatavan.rest.model.route.UpcomingTrip;
import eu.quatavan.rest.model.route.UpcomingTripReservation;
import eu.quatavan.rest.model.route.UpcomingTripRoute;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.widget.UrlImageView;

import java.util.ArrayList;
import java.util.List;

public class UpcomingTripItem implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    public interface ReloadCallback {
        void reload();
    }

    private static final String          TAG = UpcomingTripItem.class.getName();
    /**
     * Three spaces placed between the star counter and the people counter in the status line.
     */
    public static final String           PROPOSALS_SEPARATOR = "   ";
    private static final int             MENU_UPCOMING_GROUP_ID = R.id.menu_upcoming_group_id;
    private static final int             DEPART_EARLIER_NUM_OPTIONS = 3;
    private static final int             DEPART_LATER_NUM_OPTIONS = 3;
    private static final int             DEPART_TIME_PERIOD_MINS = 5;
    private static final int             DEPART_EARLIER_MENU_FIRST = 1001;
    private static final int             DEPART_LATER_MENU_FIRST = 2001;

    private Activity                     mActivity;
    private UpcomingTrip                 mTrip;
    private ReloadCallback               mReloadCallback;
    /**
     * Conversation partners keyed by user id; built on first use by getActionPersons and then kept
     * for the life of this item.
     */
    private SparseArray<ActionPerson>    mActionPersons;

    public UpcomingTripItem(Activity activity, final ReloadCallback reloadCallback, UpcomingTrip trip) {
        this.mActivity = activity;
        this.mReloadCallback = reloadCallback;
        this.mTrip = trip;
    }

    public int getId() {
        return mTrip.getId();
    }

    public UpcomingTrip getTrip() {
        return mTrip;
    }

    /**
     * Reuses convertView when given; its tag must be a ViewHolder, as set by createView.
     */
    public View getTitleView(View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = createView(parent);
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        holder.relation.setText(mTrip.getCaption());

        // set fading for inactive trips
        if (mTrip.isActive()) {
            v.setAlpha(1.0f);
            if (mTrip instanceof UpcomingTripRoute) {
                UpcomingTripRoute tr = (UpcomingTripRoute) mTrip;
                int numMatches = tr.route.numMatches;
                boolean matchesUnread = tr.route.numMatchesUnread > 0;
                int numReservations = tr.route.numActiveReservations() + tr.route.numWaitingReservations();
                boolean needsAction = tr.route.hasWaitingReservations();
                configureCounters(holder, numMatches, matchesUnread, numReservations, needsAction);
            }
            if (mTrip instanceof UpcomingTripReservation) {
                boolean needsAction = ((UpcomingTripReservation) mTrip).reservation.status == Reservation.Status.WAITING;
                configureCounters(holder, -1, false, 1, needsAction);
            }
        }
        else {
            // Inactive trips are faded to 60 percent opacity and show the trip's inactive caption
            // in place of the counters.
            v.setAlpha(0.6f);
            holder.statusProposal.setVisibility(View.VISIBLE);
            holder.statusProposal.setText(mTrip.getInactiveCaption(v.getContext()));
        }

        return v;
    }

    /**
     * Builds the status line from brace tokens naming an icon and a colour resource, each followed
     * by a space and a coloured number. A numMatches of -1 leaves out the star part and its
     * separator. For example, 3 unread matches and 2 reservations with one waiting give an orange
     * star, a red 3, three spaces, an orange people icon and a red 2. Without unread matches or
     * waiting reservations, both parts stay muted.
     */
    void configureCounters(ViewHolder holder, int numMatches, boolean matchesUnread, int numReservations, boolean needsAction) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (numMatches != -1) {
            if (matchesUnread) {
                builder.append("{fa-star @color/text_orange}").append(' ').append(String.valueOf(numMatches), new ForegroundColorSpan(holder.statusProposal.getResources().getColor(R.color.text_red)));
            } else {
                builder.append("{fa-star @color/text_muted}").append(' ').append(String.valueOf(numMatches), new ForegroundColorSpan(holder.statusProposal.getResources().getColor(R.color.text_muted)));
            }
            builder.append(PROPOSALS_SEPARATOR);
        }

        if (needsAction) {
            builder.append("{mdi-account-multiple @color/text_orange}").append(' ').append(String.valueOf(numReservations), new ForegroundColorSpan(holder.statusProposal.getResources().getColor(R.color.text_red)));
        } else {
            builder.append("{mdi-account-multiple @color/text_muted}").append(' ').append(String.valueOf(numReservations), new ForegroundColorSpan(holder.statusProposal.getResources().getColor(R.color.text_muted)));
        }

        holder.statusProposal.setVisibility(View.VISIBLE);
        holder.statusProposal.setText(builder);
    }

    /**
     * Fills the expanded card with one row per cached action person, in the SparseArray's key
     * order. The layout's tag holds the eight row holders made by createPersonView, so at most
     * eight persons fit; row i shows person i.
     */
    public View getContentView(View convertView, ViewGroup parent) {
        LinearLayout innerLayout = (LinearLayout) convertView;
        if (innerLayout == null) {
            innerLayout = (LinearLayout) createPersonView(parent);
        }

        List<ViewHolderPerson> personHolders = (List<ViewHolderPerson>) innerLayout.getTag();
        SparseArray<ActionPerson> actionPersons = getActionPersons();

        // bind actionPersons to view
        for (int i = 0; i < actionPersons.size(); i++) {
            final ActionPerson actionPerson = actionPersons.valueAt(i);
            ViewHolderPerson viewHolderPerson = personHolders.get(i);
            viewHolderPerson.photo.load(actionPerson.getUser().pictureUrl);

            // The name is shown plain, followed by the role label in parentheses and italics.
            String roleDisplay = "(" + mActivity.getString(actionPerson.getRole().getLabelResId()) + ")";
            SpannableStringBuilder startBuilder = new SpannableStringBuilder();
            startBuilder.append(actionPerson.getUser().display).append(' ').append(roleDisplay, new StyleSpan(Typeface.ITALIC));
            viewHolderPerson.username.setText(startBuilder);

            viewHolderPerson.container.setVisibility(View.VISIBLE);
            // Tapping the row opens the conversation for that person's reservation; the tag
            // records the person's user id on the row.
            viewHolderPerson.container.setTag(actionPerson.getUser().idUser);
            viewHolderPerson.container.setOnClickListener(v -> mActivity.startActivity(actionPerson.getConversationIntent(v.getContext())));
        }
        // hide remaining views
        for (int i = actionPersons.size(); i < personHolders.size(); i++) {
            personHolders.get(i).container.setVisibility(View.GONE);
        }

        return innerLayout;
    }

    private View createView(ViewGroup parent) {
        View v = LayoutInflater.from(mActivity).inflate(R.layout.upcoming_trips__item, parent, false);
        v.setTag(new ViewHolder(v));
        return v;
    }

    /**
     * Pre-inflates eight person rows once per layout and stores their holders in its tag for
     * getContentView to reuse.
     */
    private View createPersonView(ViewGroup parent) {
        LinearLayout innerLayout = new LinearLayout(mActivity);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        List<ViewHolderPerson> personHolders = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            final View v = LayoutInflater.from(mActivity).inflate(R.layout.upcoming_trips__item_person, innerLayout, false);
            innerLayout.addView(v, new FlowLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            personHolders.add(new ViewHolderPerson(v));
        }
        innerLayout.setTag(personHolders);
        return innerLayout;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Sets a header by trip type, inflates the fixed menu items, then adds one item per action
     * person. The added items use id 0 and carry a conversation intent. Because onMenuItemClick
     * returns false for id 0, the platform then starts that intent.
     */
    public void showOptionsContextMenu(Activity activity, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        switch (getTrip().type) {
            case ROUTE:
                menu.setHeaderTitle(R.string.upcoming_context_menu_title_route);
                break;
            case RESERVATION:
                menu.setHeaderTitle(R.string.upcoming_context_menu_title_reservation);
                break;
        }
        activity.getMenuInflater().inflate(R.menu.upcoming_context, menu);

        // fill menu with conversation partners
        final SparseArray<ActionPerson> actionPersons = getActionPersons();
        for (int i = 0; i < actionPersons.size(); i++) {
            final ActionPerson actionPerson = actionPersons.valueAt(i);
            menu.add(MENU_UPCOMING_GROUP_ID, 0, 0, mActivity.getString(R.string.upcoming_conversation_with, actionPerson.getUser().display)).setIntent(actionPerson.getConversationIntent(mActivity));
        }

        // attach the clicked view to every menu item
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setActionView(v);
        }
    }

    /**
     * Context menu choices go through the same handler as popup menu clicks.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        Log.d(TAG, "onContextItemSelected: itemId=" + menuItem.getItemId() + ", item=" + menuItem);
        return onMenuItemClick(menuItem);
    }

    /**
     * Lazy cache: generation runs only on the first call, so later changes to the trip are not
     * picked up.
     */
    private SparseArray<ActionPerson> getActionPersons() {
        if (mActionPersons == null) {
            mActionPersons = generateActionPersons();
        }
        return mActionPersons;
    }

    /**
     * Builds conversation partners from the trip. SparseArray.append with a key at or below the
     * last key falls back to put. So entries end up in ascending user id order, and a repeated
     * user id keeps only its last reservation.
     */
    private SparseArray<ActionPerson> generateActionPersons() {
        // conversation partners keyed by user id
        SparseArray<ActionPerson> actionPersons = new SparseArray<>();

        // routes: show routes people as driver/passenger
        if (mTrip instanceof UpcomingTripRoute) {
            UpcomingTripRoute tr = (UpcomingTripRoute) mTrip;
            // Roles other than DRIVER and PASSENGER add no entries.
            switch (tr.route.getRole()) {
                case DRIVER:
                    // As driver, each reservation contributes its passenger.
                    for (ReservationUsers reservation : tr.route.getReservationsAs(Role.DRIVER)) {
                        actionPersons.append(reservation.idPassenger, new ActionPerson(reservation, Role.PASSENGER));
                    }
                    break;
                case PASSENGER:
                    // expect just one ride by driver
                    ReservationUsers reservation = tr.route.getReservationsAs(Role.PASSENGER).get(0);
                    actionPersons.append(reservation.idDriver, new ActionPerson(reservation, Role.DRIVER));
                    break;
            }
        }
        // reservations: always show driver
        if (mTrip instanceof UpcomingTripReservation) {
            // A reservation trip always contributes its driver, keyed by the driver's user id.
            UpcomingTripReservation tr = (UpcomingTripReservation) mTrip;
            actionPersons.append(tr.reservation.driver.idUser, new ActionPerson(tr.reservation, Role.DRIVER));
        }

        return actionPersons;
    }

    /**
     * Handles the details action. A route opens RouteDetailsActivity with its route context, and a
     * reservation opens ReservationDetailsActivity with its id; any other trip type still consumes
     * the click. Other item ids return false, so the menu item's own intent, if any, can run.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_route_details:
                switch (mTrip.type) {
                    case ROUTE:
                        Intent routeIntent = new Intent(mActivity, RouteDetailsActivity.class);
                        routeIntent.putExtra(RouteDetailsFragment.KEY_ROUTE_CONTEXT, mTrip.getRouteContext());
                        Base.startActivity(mActivity, routeIntent);
                        return true;
                    case RESERVATION:
                        Intent reservationIntent = new Intent(mActivity, ReservationDetailsActivity.class);
                        reservationIntent.putExtra(RideDetailsReservationFragment.KEY_RESERVATION_ID, mTrip.getId());
                        Base.startActivity(mActivity, reservationIntent);
                        return true;
                }
                return true;
        }
        return false;
    }

    /**
     * Pairs a reservation with the role whose user it stands for: DRIVER picks the reservation's
     * driver, PASSENGER its passenger, and any other role makes getUser throw.
     */
    private static class ActionPerson {
        private ReservationUsers mReservation;
        private Role             mRole;

        public ActionPerson(ReservationUsers mReservation, Role mRole) {
            this.mReservation = mReservation;
            this.mRole = mRole;
        }

        public User getUser() {
            switch(mRole) {
                case DRIVER:
                    return mReservation.driver;
                case PASSENGER:
                    return mReservation.passenger;
            }
            throw new IllegalArgumentException("Unsupported role");
        }
        public Role getRole() {
            return mRole;
        }
        /**
         * Identifies the conversation by the reservation id, not by the user.
         */
        public Intent getConversationIntent(Context context) {
            Intent conversationIntent = new Intent(context, ConversationActivity.class);
            conversationIntent.putExtra(ConversationFragment.KEY_RESERVATION_ID, mReservation.idReservation);
            return conversationIntent;
        }
    }

    /**
     * Holds the title row's views, bound by ButterKnife on construction.
     */
    class ViewHolder {
        @BindView(R.id.upcoming_relation)        TextView relation;
        @BindView(R.id.upcoming_status_proposal) IconTextView statusProposal;
        ViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }
    /**
     * Holds one person row's views; getContentView fills or hides these.
     */
    class ViewHolderPerson {
        @BindView(R.id.upcoming_person_container) RelativeLayout container;
        @BindView(R.id.upcoming_person_photo)     UrlImageView   photo;
        @BindView(R.id.upcoming_person_username)  TextView       username;
        ViewHolderPerson(View v) {
            ButterKnife.bind(this, v);
        }
    }
}
