/*
 * Builds request URLs for the conversations module of the API, one static factory per server
 * method. Each factory sets the method name, a type selector and that call's parameters, and
 * message text goes into the POST body. Calls that name a conversation, user, route or reservation
 * also send a conversationHash. The hash is computed from a type prefix, the logged-in user's id
 * and the identifying values, so those factories throw OtoSessionException when no user is logged
 * in.
 */
package eu.quatavan.model.conversations.api;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionException;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.OtoSecurity;

public class ConversationsUrl extends OtoApiUrl {

    public static final String MODULE = "conversations";

    /**
     * The module is fixed and only the method varies, so every instance targets the same module.
     */
    public ConversationsUrl(String method) {
        super(MODULE);
        setMethod(method);
    }

    public static ConversationsUrl forHeadersAll(int offset, int limit) {
        ConversationsUrl url = forHeadersBase(offset, limit);

        url.put("type", "all");

        return url;
    }

    public static ConversationsUrl forHeadersUnread(int offset, int limit) {
        ConversationsUrl url = forHeadersBase(offset, limit);

        url.put("type", "unread");

        return url;
    }

    public static ConversationsUrl forHeadersRead(int offset, int limit) {
        ConversationsUrl url = forHeadersBase(offset, limit);

        url.put("type", "read");

        return url;
    }

    /**
     * Shared by the three header queries, which differ only in the type filter ("all", "unread" or
     * "read") added afterwards.
     */
    private static ConversationsUrl forHeadersBase(int offset, int limit) {
        ConversationsUrl url = new ConversationsUrl("getConversationsHeaders");

        url.put("offset", offset);
        url.put("limit", limit);

        return url;
    }

    public static ConversationsUrl forAmountAll() {
        ConversationsUrl url = new ConversationsUrl("getConversationsAmount");

        url.put("type", "all");

        return url;
    }

    public static ConversationsUrl forAmountUnread() {
        ConversationsUrl url = new ConversationsUrl("getConversationsAmount");

        url.put("type", "unread");

        return url;
    }

    public static ConversationsUrl forAmountRead() {
        ConversationsUrl url = new ConversationsUrl("getConversationsAmount");

        url.put("type", "read");

        return url;
    }

    /**
     * The sender id is not sent as a parameter here. The session user's id is still the first hash
     * input, followed by the conversation id.
     */
    public static ConversationsUrl forConversationById(int idConversation) {
        ConversationsUrl url = new ConversationsUrl("getConversation");
        url.put("type", "CONVERSATION");
        url.put("idConversation", idConversation);
        url.put("conversationHash", Hash.CONVERSATION.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idConversation)
        }));
        return url;
    }

    public static ConversationsUrl forConversationByUser(int idUserTo) {
        ConversationsUrl url = new ConversationsUrl("getConversation");
        url.put("type", "USER");
        url.put("idUserFrom", url.getIdUserFrom());
        url.put("idUserTo", idUserTo);
        // The hash inputs are the sender and recipient ids as decimal strings, and the USER prefix
        // is put in front of them. For example, 12 and 34 become ["userId","12","34"].
        url.put("conversationHash", Hash.USER.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idUserTo)
        }));
        return url;
    }

    public static ConversationsUrl forConversationByRoute(int idRoute, int idUserTo, String from, LatLng fromPt, String to, LatLng toPt) {
        ConversationsUrl url = new ConversationsUrl("getConversation");
        url.put("type", "ROUTE");
        url.put("idUserFrom", url.getIdUserFrom());
        url.put("idUserTo", idUserTo);
        url.put("idRoute", idRoute);
        url.put("searchLocationFrom", from);
        url.put("searchLocationTo", to);
        url.put("searchPointFrom", LatLngUtils.toLonLat(fromPt));
        url.put("searchPointTo", LatLngUtils.toLonLat(toPt));
        // Only the ids and the two location names feed the hash. The coordinate points are sent as
        // parameters but are not hashed.
        String hash = Hash.ROUTE.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idUserTo),
            String.valueOf(idRoute),
            from,
            to
        });
        url.put("conversationHash", hash);
        return url;
    }

    public static ConversationsUrl forConversationByReservation(int idReservation) {
        ConversationsUrl url = new ConversationsUrl("getConversation");
        url.put("type", "RESERVATION");
        url.put("idReservation", idReservation);
        url.put("conversationHash", Hash.RESERVATION.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idReservation)
        }));
        return url;
    }

    /**
     * Same identification and hash as forConversationById, but it calls saveMessage and carries
     * the text in the POST body instead of the query.
     */
    public static ConversationsUrl forSaveById(String message, int idConversation) {
        ConversationsUrl url = new ConversationsUrl("saveMessage");
        url.put("type", "CONVERSATION");
        url.put("idConversation", idConversation);
        url.put("conversationHash", Hash.CONVERSATION.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idConversation)
        }));
        url.getPost().put("message", message);
        return url;
    }

    public static ConversationsUrl forSaveByUser(String message, int idUserTo) {
        ConversationsUrl url = new ConversationsUrl("saveMessage");
        url.put("type", "USER");
        url.put("idUserFrom", url.getIdUserFrom());
        url.put("idUserTo", idUserTo);
        url.put("conversationHash", Hash.USER.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idUserTo)
        }));
        url.getPost().put("message", message);
        return url;
    }

    /**
     * Same hash inputs as forConversationByRoute, including the session user's id, although
     * idUserFrom itself is not added as a parameter here.
     */
    public static ConversationsUrl forSaveByRoute(String message, int idRoute, int idUserTo, String from, LatLng fromPt, String to, LatLng toPt) {
        ConversationsUrl url = new ConversationsUrl("saveMessage");
        url.put("type", "ROUTE");
        url.put("idUserTo", idUserTo);
        url.put("idRoute", idRoute);
        url.put("searchLocationFrom", from);
        url.put("searchLocationTo", to);
        url.put("searchPointFrom", LatLngUtils.toLonLat(fromPt));
        url.put("searchPointTo", LatLngUtils.toLonLat(toPt));
        String hash = Hash.ROUTE.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idUserTo),
            String.valueOf(idRoute),
            from,
            to
        });
        url.put("conversationHash", hash);
        url.getPost().put("message", message);
        return url;
    }

    public static ConversationsUrl forSaveByReservation(String message, int idReservation) {
        ConversationsUrl url = new ConversationsUrl("saveMessage");
        url.put("type", "RESERVATION");
        url.put("idReservation", idReservation);
        url.put("conversationHash", Hash.RESERVATION.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idReservation)
        }));
        url.getPost().put("message", message);
        return url;
    }

    /**
     * Identified the same way as forConversationById, with the conversation id and its hash.
     */
    public static ConversationsUrl forMarkAsRead(int idConversation) {
        ConversationsUrl url = new ConversationsUrl("markAsRead");
        url.put("idConversation", idConversation);
        url.put("conversationHash", Hash.CONVERSATION.getHash(new String[] {
            String.valueOf(url.getIdUserFrom()),
            String.valueOf(idConversation)
        }));
        return url;
    }

    /**
     * A null phrase or null idCarnets leaves that parameter out. The ids are sent as one
     * comma-joined string, so {3, 7} becomes "3,7", while offset and limit are always sent.
     */
    public static ConversationsUrl forSearchContacts(String phrase, Integer[] idCarnets, int offset, int limit) {
        ConversationsUrl resp =  new ConversationsUrl("searchContacts");

        if (phrase != null) {
            resp.put("nameSurname", phrase);
        }

        if (idCarnets != null) {
            resp.put("idCarnets", TextUtils.join(",", idCarnets));
        }

        resp.put("offset", offset);
        resp.put("limit", limit);

        return resp;
    }

    public static ConversationsUrl forRecentContacts() {
        ConversationsUrl resp =  new ConversationsUrl("getRecentContacts");
        return  resp;
    }

    /**
     * Unlike the search, idCarnets is joined and added with no null check.
     */
    public static ConversationsUrl forAllContacts(Integer[] idCarnets) {
        ConversationsUrl url = new ConversationsUrl("getContacts");

        url.put("idCarnets", TextUtils.join(",", idCarnets));

        return url;
    }

    /**
     * Puts the type's prefix in front of the keys, then hashes the result with the CONVERSATION
     * hash from OtoSecurity. Because of the distinct prefixes, the same numeric ids used for
     * different conversation kinds give different hash inputs.
     */
    public enum Hash {
        USER                        ("userId"),
        CONVERSATION                ("conversationId"),
        RESERVATION                 ("reservationId"),
        ROUTE                       ("routeData");
        private String mPrefix;
        private Hash(String prefix) {mPrefix = prefix;}
        public String getHash(String[] keys) {
            String[] keysNew = new String[keys.length + 1];
            keysNew[0] = mPrefix;
            // Shifts the caller's keys one slot right, after the prefix at index 0, and leaves the
            // caller's array unchanged.
            System.arraycopy(keys, 0, keysNew, 1, keys.length);
            return OtoSecurity.Hash.CONVERSATION.getHash(keysNew);
        }
    }

    /**
     * Reads the global session rather than any URL state, and throws when no user is logged in.
     */
    private int getIdUserFrom() {
        if (!OtoSession.getInstance().isLogged()) {
            throw new OtoSessionException("User must be logged");
        } else {
            return OtoSession.getInstance().getUser().idUser;
        }
    }
}
