/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the notification
 * endpoints and the app's confirmation of a push. A new user is given the notifications that ask to
 * verify the e-mail address and to add a photo and a vehicle; the links that resend the e-mail and
 * mark no vehicle call the profile endpoints (ProfileEndpoints).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class NotificationEndpoints {

    private static final String PATH = "/api/rest/v2/notification/";

    private NotificationEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint(PATH + "getNotifications", call -> notifications(server, call));
        server.endpoint(PATH + "markAsRead", call -> markAsRead(server, call));
        server.endpoint(PATH + "delete", call -> delete(server, call));
        server.endpoint(PATH + "deleteAll", call -> deleteAll(server, call));
        server.endpoint("/api/rest/v2/user/confirmMqttMessage", call -> confirm(server, call));
    }

    /** Adds the notifications a new user starts with: verify the e-mail address, add a photo and a vehicle. */
    static void welcome(Store store, Store.User user) {
        add(store, user, "VERIFY_EMAIL", "Potwierdź adres e-mail",
                "Kliknij link, który wysłaliśmy na " + user.email + ".",
                link("Wyślij ponownie", "conditionVerEmail"));
        add(store, user, "ADD_PHOTO", "Dodaj zdjęcie", "Dodaj zdjęcie profilowe, aby inni cię rozpoznali.",
                link("Dodaj zdjęcie", "condition"));
        add(store, user, "ADD_VEHICLE", "Dodaj samochód", "Kierowcy z opisanym samochodem są częściej wybierani.",
                link("Dodaj samochód", "condition"), link("Nie mam samochodu", "conditionNoVehicle"));
    }

    private static void add(Store store, Store.User user, String type, String title, String content, JsonObject... links) {
        Store.Notification n = new Store.Notification();
        n.id = store.notifications.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        n.idUser = user.id;
        n.typeId = type;
        n.title = title;
        n.content = content;
        n.time = Instant.now().getEpochSecond();
        n.links.addAll(List.of(links));
        store.notifications.add(n);
    }

    private static JsonObject link(String text, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("type", type);
        o.add("url", null);
        return o;
    }

    private static JsonObject notifications(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        String type = call.param("type") == null ? "all" : call.param("type").toLowerCase(Locale.ROOT);
        if (!List.of("all", "read", "unread").contains(type)) {
            throw new ReplacementServer.Refusal("Unknown type: " + call.param("type"));
        }
        JsonArray result = new JsonArray();
        server.store.notifications.stream()
                .filter(n -> n.idUser == user.id && (type.equals("all") || n.unread == type.equals("unread")))
                .sorted(Comparator.comparingLong((Store.Notification n) -> n.time).reversed())
                .forEach(n -> result.add(n.toJson()));
        JsonObject o = new JsonObject();
        o.add("result", result);
        return o;
    }

    /** The user's notification that the call names by id and hash, or null (answered false). */
    private static Store.Notification notification(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        Integer id = call.intParam("idNotification");
        return server.store.notifications.stream()
                .filter(n -> id != null && n.id == id && n.idUser == user.id)
                .filter(n -> Store.md5("notification|" + n.id).equals(call.param("notificationHash")))
                .findFirst().orElse(null);
    }

    private static JsonObject markAsRead(ReplacementServer server, ReplacementServer.Call call) {
        Store.Notification notification = notification(server, call);
        if (notification != null) {
            notification.unread = false;
        }
        return result(notification != null);
    }

    private static JsonObject delete(ReplacementServer server, ReplacementServer.Call call) {
        return result(server.store.notifications.remove(notification(server, call)));
    }

    private static JsonObject deleteAll(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        int before = server.store.notifications.size();
        server.store.notifications.removeIf(n -> n.idUser == user.id);
        JsonObject o = new JsonObject();
        o.addProperty("result", before - server.store.notifications.size());
        return o;
    }

    /** Records that the user's app confirmed a push that asked for it. */
    private static JsonObject confirm(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        Integer id = call.intParam("id");
        Store.Push push = server.store.pushes.stream()
                .filter(p -> id != null && p.id == id && p.idUser == user.id && p.needsConfirm)
                .findFirst().orElseThrow(() -> new ReplacementServer.Refusal("No such push to confirm"));
        push.confirmed = true;
        return result(true);
    }

    private static JsonObject result(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("result", value);
        return o;
    }
}
