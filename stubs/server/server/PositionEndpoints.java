/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): sharing a driver's
 * position with his passengers. positionUpdate keeps the last position the user's phone sent,
 * positionPrivilege his answer to sharing it (accepted or declined). requestPosition is a
 * passenger's ask for the position of the driver of a route he rides today (from half an hour
 * before the trip until half an hour after it): a position sent in the last minute is answered at
 * once (fine); else, while the driver has the app (a push token) and has not declined, the driver
 * is asked by a push, for his answer when he has given none (user/request-position-privilege),
 * else for his position (user/request-position), which his phone publishes on the topic of the
 * route that the answer names (waiting).
 */
package server;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

final class PositionEndpoints {

    /** How long before and after a trip its driver's position is shared. */
    private static final Duration MARGIN = Duration.ofMinutes(30);
    /** How old a position may be to be answered at once. */
    private static final Duration FRESH = Duration.ofMinutes(1);

    /** A user's answer to sharing his position and the last position (a "lng lat" point) he sent. */
    static class Position {
        int idUser;
        String privilege;
        String point;
        float bearing;
        String date;
    }

    private PositionEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint("/api/rest/v2/user/requestPosition", call -> requestPosition(server, call));
        server.endpoint("/api/rest/v2/user/positionUpdate", call -> positionUpdate(server, call));
        server.endpoint("/api/rest/v2/user/positionPrivilege", call -> positionPrivilege(server, call));
    }

    /** The user's position record, made on first use. */
    private static Position position(Store store, int idUser) {
        return store.positions.stream().filter(p -> p.idUser == idUser).findFirst().orElseGet(() -> {
            Position p = new Position();
            p.idUser = idUser;
            store.positions.add(p);
            return p;
        });
    }

    private static JsonObject positionUpdate(ReplacementServer server, ReplacementServer.Call call) {
        Position p = position(server.store, server.loggedUser(call).id);
        if (ReplacementServer.isBlank(call.param("point"))) {
            throw new ReplacementServer.Refusal("The position is required");
        }
        p.point = call.param("point");
        p.bearing = call.param("bearing") != null ? Float.parseFloat(call.param("bearing")) : 0;
        p.date = LocalDateTime.now().format(Store.DATE_TIME);
        return new JsonObject();
    }

    private static JsonObject positionPrivilege(ReplacementServer server, ReplacementServer.Call call) {
        String privilege = call.param("privilege");
        if (!"accepted".equals(privilege) && !"declined".equals(privilege)) {
            throw new ReplacementServer.Refusal("Unknown answer: " + privilege);
        }
        position(server.store, server.loggedUser(call).id).privilege = privilege;
        return new JsonObject();
    }

    private static JsonObject requestPosition(ReplacementServer server, ReplacementServer.Call call) {
        Store store = server.store;
        Store.User user = server.loggedUser(call);
        Store.Route route = SearchEndpoints.route(store, call.intParam("idRoute"));
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = now.toLocalDate();
        LocalDateTime[] trip = RideEndpoints.times(store, route, today);
        Position driver = position(store, route.idUser);
        String topic = store.boot.mqttTopicPrefix + "/" + Store.linkHash("position|" + route.id) + "/user/position-update";
        String status;
        if (store.reservations.stream().noneMatch(r -> r.idRoute == route.id && r.idPassenger == user.id
                && r.status.equals("accepted") && r.isOn(today))) {
            status = "forbidden";
        } else if (!"active".equals(route.status) || !route.runsOn(today) || now.isAfter(trip[1].plus(MARGIN))
                || now.isBefore(trip[0].minus(MARGIN))) {
            status = "routeExpired";
        } else if (store.user(route.idUser).pushToken == null) {
            status = "noMobileApp";
        } else if ("declined".equals(driver.privilege)) {
            status = "declined";
        } else if (driver.date != null && LocalDateTime.parse(driver.date, Store.DATE_TIME).isAfter(now.minus(FRESH))) {
            status = "fine";
        } else {
            status = "waiting";
            JsonObject push = new JsonObject();
            if (driver.privilege == null) {
                push.addProperty("idUserTo", user.id);
                push.add("notification", ReservationEndpoints.notification("Udostępnij położenie",
                        user.display() + " chce widzieć, gdzie jesteś"));
                server.push(route.idUser, "user/request-position-privilege", push, false);
            } else {
                push.addProperty("publishTopic", topic);
                push.addProperty("runForSecs", Duration.between(now, trip[1].plus(MARGIN)).getSeconds());
                server.push(route.idUser, "user/request-position", push, false);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("topic", topic);
        o.addProperty("status", status);
        o.addProperty("idUser", route.idUser);
        o.addProperty("position", status.equals("fine") ? driver.point : null);
        o.addProperty("bearing", driver.bearing);
        o.addProperty("date", status.equals("fine") ? driver.date : null);
        return o;
    }
}
