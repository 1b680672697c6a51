/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the conversation
 * endpoints. A conversation between two users, plain or about a route, is stored with its first
 * message; until then getConversation answers one with id 0 and a hash that names it. A saved
 * message is published to the other user as a notification/conversation/new-message push.
 * Contacts are the users one has written with (recent) and the members of one's carnet. A
 * conversation about a reservation is the one about its route between its driver and passenger.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

final class ConversationEndpoints {

    private static final String PATH = "/api/rest/v2/conversation/";

    private ConversationEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint(PATH + "getHeaders", call -> headers(server, call));
        server.endpoint(PATH + "getAmount", call -> amount(server, call));
        server.endpoint(PATH + "getConversation", call -> conversation(server, call));
        server.endpoint(PATH + "saveMessage", call -> saveMessage(server, call));
        server.endpoint(PATH + "markAsRead", call -> markAsRead(server, call));
        server.endpoint(PATH + "contacts", call -> contacts(server, call));
    }

    /** The user's conversations of the call's type (all, read, unread), last message first. */
    private static List<Store.Conversation> conversations(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        String type = call.param("type") == null ? "all" : call.param("type").toLowerCase(Locale.ROOT);
        if (!List.of("all", "read", "unread").contains(type)) {
            throw new ReplacementServer.Refusal("Unknown type: " + call.param("type"));
        }
        return server.store.conversations.stream()
                .filter(c -> c.users.contains(user.id))
                .filter(c -> type.equals("all") || (c.unreadFor(user.id) > 0) == type.equals("unread"))
                .sorted(Store.byLastMessage())
                .collect(Collectors.toList());
    }

    private static JsonObject headers(ReplacementServer server, ReplacementServer.Call call) {
        List<Store.Conversation> list = conversations(server, call);
        int idUser = server.loggedUser(call).id;
        JsonArray headers = new JsonArray();
        ReplacementServer.page(list, call).forEach(c -> headers.add(c.header(server.store, idUser)));
        JsonObject o = new JsonObject();
        o.addProperty("foundRows", list.size());
        o.add("headers", headers);
        return o;
    }

    private static JsonObject amount(ReplacementServer server, ReplacementServer.Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("amount", conversations(server, call).size());
        return o;
    }

    /**
     * The conversation the call names (type CONVERSATION, USER, ROUTE or RESERVATION: about the
     * reservation's route, with its other user) with the logged user, or a new one (id 0) when
     * none is stored yet.
     */
    private static Store.Conversation find(ReplacementServer server, ReplacementServer.Call call, Store.User me) {
        Store store = server.store;
        String type = String.valueOf(call.param("type")).toUpperCase(Locale.ROOT);
        if (type.equals("CONVERSATION")) {
            return byId(store, call, me);
        }
        Store.Reservation reservation = type.equals("RESERVATION")
                ? ReservationEndpoints.reservation(store, call.intParam("idReservation"), me) : null;
        Integer idRoute = reservation != null ? Integer.valueOf(reservation.idRoute) : type.equals("ROUTE") ? call.intParam("idRoute") : null;
        if (!type.equals("USER") && !type.equals("ROUTE") && reservation == null) {
            throw new ReplacementServer.Refusal("Unknown type: " + call.param("type"));
        }
        Integer idUserTo = reservation == null ? call.intParam("idUserTo")
                : Integer.valueOf(reservation.idDriver == me.id ? reservation.idPassenger : reservation.idDriver);
        Store.User him = idUserTo != null ? store.user(idUserTo) : null;
        if (him == null || him.id == me.id) {
            throw new ReplacementServer.Refusal("No such user to write to");
        }
        if (idRoute != null && store.routes.stream().noneMatch(r -> r.id == idRoute)) {
            throw new ReplacementServer.Refusal("No such route");
        }
        Store.Conversation found = store.conversations.stream()
                .filter(c -> c.users.contains(me.id) && c.users.contains(him.id) && Objects.equals(c.idRoute, idRoute))
                .findFirst().orElse(null);
        if (found != null) {
            return found;
        }
        Store.Conversation c = new Store.Conversation();
        c.users.add(me.id);
        c.users.add(him.id);
        c.idRoute = idRoute;
        c.searchFrom = reservation != null ? reservation.addressFrom.get("full").getAsString() : call.param("searchLocationFrom");
        c.searchTo = reservation != null ? reservation.addressTo.get("full").getAsString() : call.param("searchLocationTo");
        c.searchFromPt = reservation != null ? reservation.addressFrom.get("point").getAsString() : call.param("searchPointFrom");
        c.searchToPt = reservation != null ? reservation.addressTo.get("point").getAsString() : call.param("searchPointTo");
        return c;
    }

    private static Store.Conversation byId(Store store, ReplacementServer.Call call, Store.User me) {
        Integer id = call.intParam("idConversation");
        return store.conversations.stream()
                .filter(c -> id != null && c.id == id && c.users.contains(me.id))
                .findFirst().orElseThrow(() -> new ReplacementServer.Refusal("No such conversation"));
    }

    /**
     * The conversation's header with its messages, oldest first, and the latest reservation of its
     * two users on its route; a new one has id 0 and a hash.
     */
    private static JsonObject full(Store store, Store.Conversation c, int idUser) {
        JsonObject conversation = c.header(store, idUser);
        if (c.id == 0) {
            conversation.addProperty("hash", Store.md5("new|" + c.users + "|" + c.idRoute));
        }
        JsonArray messages = new JsonArray();
        c.messages.forEach(m -> messages.add(m.toJson()));
        conversation.add("messages", messages);
        Store.Reservation reservation = store.reservations.stream()
                .filter(r -> Objects.equals(r.idRoute, c.idRoute) && c.users.contains(r.idDriver) && c.users.contains(r.idPassenger))
                .reduce((first, second) -> second).orElse(null);
        conversation.add("reservation", reservation == null ? null : ReservationEndpoints.toJson(store, reservation, idUser));
        return conversation;
    }

    private static JsonObject conversation(ReplacementServer server, ReplacementServer.Call call) {
        Store.User me = server.loggedUser(call);
        JsonObject o = new JsonObject();
        o.add("conversation", full(server.store, find(server, call, me), me.id));
        return o;
    }

    /**
     * Stores the message (a new conversation with its first one) and publishes it to the other
     * user; answers the conversation's id and hash with the stored message.
     */
    private static JsonObject saveMessage(ReplacementServer server, ReplacementServer.Call call) {
        Store store = server.store;
        Store.User me = server.loggedUser(call);
        String content = call.param("message");
        if (ReplacementServer.isBlank(content)) {
            throw new ReplacementServer.Refusal("The message is empty");
        }
        Store.Conversation c = find(server, call, me);
        if (c.id == 0) {
            c.id = store.conversations.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            c.title = c.idRoute != null ? store.routes.stream().filter(r -> r.id == c.idRoute).findFirst().get().caption() : null;
            store.conversations.add(c);
        }
        Store.Message message = new Store.Message();
        message.id = store.conversations.stream().flatMap(x -> x.messages.stream()).mapToInt(m -> m.id).max().orElse(0) + 1;
        message.from = me.id;
        message.content = content.trim();
        message.timeSent = Instant.now().getEpochSecond();
        c.messages.add(message);

        JsonObject update = new JsonObject();
        update.addProperty("id", c.id);
        update.addProperty("type", call.param("type"));
        update.addProperty("hash", Store.md5("conversation|" + c.id));
        update.add("message", message.toJson());
        JsonObject push = new JsonObject();
        push.add("conversationUpdate", update);
        JsonObject notification = new JsonObject();
        notification.addProperty("id", c.id);
        notification.addProperty("title", me.display());
        notification.addProperty("text", message.content);
        notification.addProperty("vibrate", true);
        notification.addProperty("ongoing", false);
        push.add("notification", notification);
        int idHim = c.users.get(0) == me.id ? c.users.get(1) : c.users.get(0);
        server.push(idHim, "notification/conversation/new-message", push, false);

        JsonObject o = new JsonObject();
        o.add("conversationUpdate", update);
        return o;
    }

    /** Marks the other user's messages read; the result is 1 for the user's own conversation. */
    private static JsonObject markAsRead(ReplacementServer server, ReplacementServer.Call call) {
        Store.User me = server.loggedUser(call);
        byId(server.store, call, me).messages.stream().filter(m -> m.from != me.id).forEach(m -> m.isRead = true);
        JsonObject o = new JsonObject();
        o.addProperty("result", 1);
        return o;
    }

    /**
     * The users one has written with (dtLastMessage set, latest first), then the other members of
     * one's carnet by surname, each matching the search in name or surname.
     */
    private static JsonObject contacts(ReplacementServer server, ReplacementServer.Call call) {
        Store store = server.store;
        Store.User me = server.loggedUser(call);
        String search = call.param("search") == null ? "" : call.param("search").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        store.conversations.stream()
                .filter(c -> c.users.contains(me.id))
                .sorted(Store.byLastMessage())
                .forEach(c -> {
                    Store.User him = store.user(c.users.get(0) == me.id ? c.users.get(1) : c.users.get(0));
                    if (list.stream().noneMatch(x -> x.get("id").getAsInt() == him.id)) {
                        list.add(contact(him, c));
                    }
                });
        store.users.stream()
                .filter(u -> me.idCarnet > 0 && u.idCarnet == me.idCarnet)
                .filter(u -> list.stream().noneMatch(x -> x.get("id").getAsInt() == u.id))
                .sorted(Comparator.comparing((Store.User u) -> u.surname).thenComparing(u -> u.name))
                .forEach(u -> list.add(contact(u, null)));
        List<JsonObject> found = list.stream()
                .filter(x -> (x.get("name").getAsString() + " " + x.get("surname").getAsString()).toLowerCase(Locale.ROOT).contains(search))
                .collect(Collectors.toList());
        JsonArray contacts = new JsonArray();
        ReplacementServer.page(found, call).forEach(contacts::add);
        JsonObject o = new JsonObject();
        o.addProperty("foundRows", found.size());
        o.add("contacts", contacts);
        return o;
    }

    private static JsonObject contact(Store.User user, Store.Conversation c) {
        JsonObject o = user.brief();
        o.addProperty("androidApp", user.pushToken != null);
        o.addProperty("dtLastMessage", c == null ? null : Instant.ofEpochSecond(c.lastTime())
                .atZone(ZoneId.systemDefault()).format(Store.DATE_TIME));
        o.addProperty("conversationHash", c == null ? null : Store.md5("conversation|" + c.id));
        return o;
    }
}
