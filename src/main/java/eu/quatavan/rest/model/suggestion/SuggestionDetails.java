/*
 * Models the detailed view of one suggestion, holding both sides as me and commuter, each with its
 * own route. setDirectionOptions rebuilds an OtoRoute so that the driver's trip forms the
 * endpoints and the passenger's trip the stops. getCommuter picks a side by role. The
 * unavailability helpers combine the match flag and the list of reasons into a yes/no answer or a
 * display text.
 */
package eu.quatavan.rest.model.suggestion;

import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.rest.gson.SqlDate;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.common.ConversationContext;
import eu.quatavan.rest.model.common.GisSimple;
import eu.quatavan.rest.model.common.Price;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.Status;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.route.Spots;

import java.util.List;

public class SuggestionDetails {

    @SerializedName("id") public int idSuggestion;
    public Commuter me;
    public Commuter commuter;
    public boolean match;
    public Price price;
    public Spots spots;
    public ConversationContext conversationContext;

    public Integer idReservation;
    public List<Suggestion.Unavailability> unavailability;
    public SqlDateTime dtCreate;
    public SqlDateTime dtDriverShown;
    public SqlDateTime dtPassengerShown;

    public SqlDate date;

    /**
     * Builds the conversation bundle for the other commuter by passing that commuter's user id to
     * the conversation context from the server.
     */
    public ConversationManager.ConversationContext getConversationBundle() {
        return conversationContext.getConversationBundle(commuter.user.idUser);
    }

    /**
     * Fills the route with the driver's start and end and the passenger's pickup and dropoff
     *
     * @param oRoute Direction options
     */
    public void setDirectionOptions(OtoRoute oRoute) {
        // Clearing first keeps points from an earlier suggestion out of the new route.
        oRoute.clearAll();

        // Whichever side drives supplies points A and B; the other side's pickup and then dropoff
        // are added as waypoints in that order. Any other role leaves the route empty after the
        // clear.
        switch (me.role) {
            case DRIVER:
                // my points
                oRoute.setPlaceA(me.route.addressFrom.point, me.route.addressFrom.full);
                oRoute.setPlaceB(me.route.addressTo.point, me.route.addressTo.full);
                // other's pickup and dropoff
                oRoute.addWaypoint(commuter.route.addressFrom.point, commuter.route.addressFrom.full);
                oRoute.addWaypoint(commuter.route.addressTo.point, commuter.route.addressTo.full);
                break;
            case PASSENGER:
                // driver's points
                oRoute.setPlaceA(commuter.route.addressFrom.point, commuter.route.addressFrom.full);
                oRoute.setPlaceB(commuter.route.addressTo.point, commuter.route.addressTo.full);
                // my pickup and dropoff
                oRoute.addWaypoint(me.route.addressFrom.point, me.route.addressFrom.full);
                oRoute.addWaypoint(me.route.addressTo.point, me.route.addressTo.full);
                break;
        }
    }

    /**
     * Only me.role is compared: with me as DRIVER, asking for PASSENGER or any other role returns
     * commuter without checking its role.
     */
    public Commuter getCommuter(Role role) {
        if (me.role == role)
            return me;
        return commuter;
    }

    public boolean isUnavailable(Suggestion.Unavailability unavailability) {
        // A suggestion that is not a match never reports a reason, even when the list is filled.
        if (!match)
            return false;
        return this.unavailability != null && this.unavailability.size() != 0 && (unavailability == null || this.unavailability.contains(unavailability));
    }

    /**
     * Returns the same not-available string for a non-match and for a match with any listed
     * reason, and null for a match with no reasons.
     */
    public String getUnavailabilityText(Resources resources) {
        String unavailabilityText = null;
        if (!match) {
            unavailabilityText = resources.getString(R.string._suggestion_not_available);
        } else if (isUnavailable(null)) {
            unavailabilityText = resources.getString(R.string._suggestion_not_available);
        }
        return unavailabilityText;
    }

    public static class Commuter {

        public User.Detailed user;
        public Role role;
        public Route route;

        public static class Route {

            @SerializedName("id") public int idRoute;

            public eu.quatavan.rest.model.route.Route.Type type;
            public Integer seats;
            public Address addressFrom;
            public Address addressTo;
            public Status status;
            public String reservationHash;
            public GisSimple gis;

        }

    }

}
