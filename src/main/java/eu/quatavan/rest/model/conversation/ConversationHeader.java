/*
 * Summary of one conversation as sent by the server: id, hash, title, last message, unread count,
 * an optional route context, and the participants keyed by id. from and to are keys into users,
 * resolved by getFromUser and getToUser. The nested types compare participant ids with the
 * logged-in session user to tell that user from the other party and to derive the route role.
 */
package eu.quatavan.rest.model.conversation;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.common.Status;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.route.Route;

import java.util.HashMap;
import java.util.Map;

public class ConversationHeader {

    public int id;

    public String hash;

    public String title;

    @SerializedName("contextRoute")
    public ContextRoute route;

    public Message message;

    public Users users;

    public int unread;

    public int from;

    public int to;


    /**
     * Returns null when users has no entry under from; users itself must be non-null.
     */
    public User getFromUser() {
        return users.get(from);
    }

    public User getToUser() {
        return users.get(to);
    }


    public boolean hasContext() {
        return route != null;
    }

    /**
     * me() returns null when no entry matches, while him() throws. With more than two users, him()
     * returns whichever non-matching entry the HashMap iterates first.
     */
    public static class Users extends HashMap<Integer, User> {

        public User me() {
            int idUser = OtoSession.getInstance().getUser().idUser;
            for (Map.Entry<Integer, User> entry : entrySet()) {
                User u = entry.getValue();
                if (u.idUser == idUser) {
                    return u;
                }
            }
            return null;
        }

        public User him() {
            int idUser = OtoSession.getInstance().getUser().idUser;
            for (Map.Entry<Integer, User> entry : entrySet()) {
                User u = entry.getValue();
                if (u.idUser != idUser) {
                    return u;
                }
            }
            throw new IllegalStateException("");
        }
    }

    public static class Message implements Cloneable {
        public int id;

        public String content;

        public TimestampDate timeSent;

        public String timeSentString;

        public boolean isRead;

        public int from;

        /**
         * Object.clone makes a shallow copy, so the copy shares the same timeSent object with the
         * original.
         */
        @Override
        public Message clone() {
            try {
                return (Message) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class ContextRoute {
        public int id;

        public String caption;

        public String hash;

        public int idUser;

        public Status status;

        public String from;

        public String to;

        public LatLng fromPt;

        public LatLng toPt;

        public Route.Type type;

        /**
         * idUser is the route's user, so the session user counts as driver exactly when that user
         * owns the route.
         */
        public boolean isDriver() {
            return idUser == OtoSession.getInstance().getUser().idUser;
        }

        public Role getRole() {
            return isDriver() ? Role.DRIVER : Role.PASSENGER;
        }

        public ConversationManager.ConversationContext getConversationContext() {
            ConversationManager.ConversationContext context = new ConversationManager.ConversationContext();
            context.idRoute = id;
            context.from = from;
            context.to = to;
            context.fromPt = fromPt;
            context.toPt = toPt;
            // The route's user becomes the recipient, and conversationByRoute sends this id as
            // idUserTo and includes it in its hash.
            context.idUserTo = idUser;

            return context;
        }

        @Override
        public String toString() {
            return "id=" + id + ", from=" + from + ", to=" + to;
        }
    }

}
