/*
 * Represents one conversation as loaded from the API: its two participants, the last message, the
 * full message list and an optional route it refers to. The from and to fields are participant
 * indexes (1 or 2) into the users pair rather than user ids. sortMessages orders the list
 * chronologically before display. ConversationContextRoute checks the route owner against the
 * logged-in session user and converts the route into a ConversationsManager context.
 */
package eu.quatavan.model.conversations.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.Key;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.SqlDateTimeSec;
import eu.quatavan.api.gson.Time;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.conversations.ConversationsManager;
import eu.quatavan.model.routes.api.DateType;
import eu.quatavan.model.routes.api.Status;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.session.OtoSession;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Conversation extends BaseApiResponse implements Serializable {

    @Key
    public int id;
    @Key
    public String type;
    @Key
    public String title;
    @Key
    public String hash;
    @Key
    public int unread;
    @Key
    public int from;
    @Key
    public int to;
    @Key
    public ConversationsHeaders.ConversationHeaderUserList users;
    @Key
    public ConversationsHeaders.ConversationHeaderMessage message;
    @Key
    public List<ConversationsHeaders.ConversationHeaderMessage> messages;
    @Key
    public ConversationContextRoute contextRoute;

    /**
     * Any from value other than 1 resolves to user2, and the same rule applies to getToUser.
     */
    public ConversationsHeaders.ConversationHeaderUser getFromUser() {
        return from == 1 ? users.user1 : users.user2;
    }

    public ConversationsHeaders.ConversationHeaderUser getToUser() {
        return to == 1 ? users.user1 : users.user2;
    }

    /**
     * A route context counts only when both endpoint names are non-empty, so a route object with a
     * blank endpoint is treated as no context.
     */
    public boolean hasContext() {
        return contextRoute != null && contextRoute.from != null && contextRoute.from.length() > 0 && contextRoute.to != null && contextRoute.to.length() > 0;
    }

    /**
     * Sorts the list in place, oldest timeSent first. Explicit comparisons are used rather than
     * subtraction. Collections.sort is stable, so messages with equal times keep the order the
     * server sent them in.
     */
    public void sortMessages() {
        Collections.sort(messages, new Comparator<ConversationsHeaders.ConversationHeaderMessage>() {
            @Override
            public int compare(ConversationsHeaders.ConversationHeaderMessage lhs, ConversationsHeaders.ConversationHeaderMessage rhs) {
                return lhs.timeSent < rhs.timeSent ? -1 : (lhs.timeSent > rhs.timeSent ? 1 : 0);
            }
        });
    }

    public enum MessageType {
        INCOMING,
        OUTGOING
    }

    public static class ConversationContextRoute implements Serializable {

        @Key
        public int id;
        @Key
        public String from;
        @Key
        public String to;
        @Key
        public String friendlyTerm;
        @Key
        public SqlDateTimeSec dtNextTrip;
        @Key
        public Time tStart;
        @Key
        public SqlDateTimeSec dtActiveTo;
        @Key
        public LatLng fromPt;
        @Key
        public LatLng toPt;
        @Key
        public int idUser;
        @Key
        public String hash;
        @Key
        public Status status;
        @Key
        public DateType dateType;
        @Key
        public Type type;

        /**
         * True when the route's idUser equals the id of the user held in the current OtoSession.
         */
        public boolean isDriver() {
            OtoPreferences.User userObj = OtoSession.getInstance().getUser();
            return idUser == userObj.idUser;
        }

        /**
         * Only the route id, endpoint names, points and owner id are copied. The route owner's
         * idUser becomes idUserTo, making the owner the addressee, and the schedule, status and
         * type fields are left out.
         */
        public ConversationsManager.ConversationContext getConversationContext() {
            ConversationsManager.ConversationContext cro = new ConversationsManager.ConversationContext();
            cro.idRoute = id;
            cro.from = from;
            cro.to = to;
            cro.fromPt = fromPt;
            cro.toPt = toPt;
            cro.idUserTo = idUser;
            return cro;
        }

        private static final long serialVersionUID = -7977904809385056048L;

    }

    private static final long serialVersionUID = -8521299360881353768L;

}
