/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): matches (suggestions)
 * of a driver's route and another user's passenger route on a day. A pair matches when both run
 * that day, their trips overlap in time and the driver's way passes the passenger's from and then
 * to; the match is kept (with when each side saw it, or which side cancelled it) from the first
 * time it is found. A new route's matches on its next trip are pushed to the owners of the other
 * routes (notification/suggestion/new-match). matches lists a route's matches for its owner,
 * getMatch gives one with both sides' routes, markMatchAsRead and cancelMatch record a side's
 * reading and refusal. The passenger's part of the driver's way is priced by its share, and a
 * match is unavailable while the driver's trip has no free seat or has ended.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

final class SuggestionEndpoints {

    /** A driver's route and a passenger's route that match on the date; shown and cancelled by a role. */
    static class Match {
        int id;
        int idDriverRoute;
        int idPassengerRoute;
        String date;
        String dtCreate;
        String dtDriverShown;
        String dtPassengerShown;
        String cancelledBy;
    }

    private SuggestionEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint("/api/rest/v2/suggestion/matches", call -> matches(server, call));
        server.endpoint("/api/rest/v2/suggestion/getMatch", call -> getMatch(server, call));
        server.endpoint("/api/rest/v2/suggestion/markMatchAsRead", call -> mark(server, call, call.param("idMatch"), false));
        server.endpoint("/api/rest/v2/suggestion/cancelMatch", call -> mark(server, call, call.param("idSuggestion"), true));
    }

    /** The route's matches on the day that no side has cancelled, found now or kept from before. */
    static List<Match> of(Store store, Store.Route route, LocalDate day) {
        List<Match> found = new ArrayList<>();
        boolean drives = !RideEndpoints.type(store, route, day).equals("person");
        for (Store.Route other : store.routes) {
            Store.Route driver = drives ? route : other;
            Store.Route passenger = drives ? other : route;
            if (other.idUser == route.idUser || !matches(store, driver, passenger, day)) {
                continue;
            }
            Match m = store.matches.stream().filter(x -> x.idDriverRoute == driver.id && x.idPassengerRoute == passenger.id
                    && x.date.equals(day.toString())).findFirst().orElse(null);
            if (m == null) {
                m = new Match();
                m.id = store.matches.size() + 1;
                m.idDriverRoute = driver.id;
                m.idPassengerRoute = passenger.id;
                m.date = day.toString();
                m.dtCreate = LocalDateTime.now().format(Store.DATE_TIME);
                store.matches.add(m);
            }
            if (m.cancelledBy == null) {
                found.add(m);
            }
        }
        return found;
    }

    private static boolean matches(Store store, Store.Route driver, Store.Route passenger, LocalDate day) {
        if (!"active".equals(driver.status) || !"active".equals(passenger.status) || !driver.runsOn(day) || !passenger.runsOn(day)
                || RideEndpoints.type(store, driver, day).equals("person") || !RideEndpoints.type(store, passenger, day).equals("person")) {
            return false;
        }
        LocalDateTime[] d = RideEndpoints.times(store, driver, day);
        LocalDateTime[] p = RideEndpoints.times(store, passenger, day);
        return !d[0].isAfter(p[1]) && !p[0].isAfter(d[1]) && new SearchEndpoints.Way(driver).passes(passenger.addressFrom, passenger.addressTo);
    }

    /** The route's matches on the day as its owner sees them (Suggestion). */
    static JsonArray list(Store store, Store.Route route, LocalDate day, int viewer) {
        JsonArray list = new JsonArray();
        of(store, route, day).forEach(m -> list.add(toJson(store, m, viewer, false)));
        return list;
    }

    /** Tells the owners of the routes that the new route matches on its next trip. */
    static void routeAdded(ReplacementServer server, Store.Route route) {
        LocalDateTime[] next = route.nextTrip(LocalDateTime.now());
        if (next == null) {
            return;
        }
        for (Match m : of(server.store, route, next[0].toLocalDate())) {
            Store.Route other = SearchEndpoints.route(server.store, m.idDriverRoute == route.id ? m.idPassengerRoute : m.idDriverRoute);
            JsonObject push = new JsonObject();
            push.addProperty("hash", Store.linkHash(other.id));
            push.addProperty("idRoute", other.id);
            push.add("notification", ReservationEndpoints.notification("Nowe dopasowanie",
                    server.store.user(route.idUser).display() + ": " + route.caption() + ", " + m.date));
            server.push(other.idUser, "notification/suggestion/new-match", push, false);
        }
    }

    private static JsonObject matches(ReplacementServer server, ReplacementServer.Call call) {
        Store.Route route = RideEndpoints.own(server.store, call.intParam("idRoute"), server.loggedUser(call));
        if (ReplacementServer.isBlank(call.param("date"))) {
            throw new ReplacementServer.Refusal("Choose the day of the trip");
        }
        JsonObject o = new JsonObject();
        o.add("matches", list(server.store, route, LocalDate.parse(call.param("date")), route.idUser));
        return o;
    }

    /** The match with this id between a route of the user and another; a refusal when there is none. */
    private static Match match(ReplacementServer server, ReplacementServer.Call call, String id) {
        Store.User user = server.loggedUser(call);
        return server.store.matches.stream().filter(m -> String.valueOf(m.id).equals(id)
                        && (SearchEndpoints.route(server.store, m.idDriverRoute).idUser == user.id
                        || SearchEndpoints.route(server.store, m.idPassengerRoute).idUser == user.id))
                .findFirst().orElseThrow(() -> new ReplacementServer.Refusal("There is no such match"));
    }

    private static JsonObject getMatch(ReplacementServer server, ReplacementServer.Call call) {
        JsonObject o = new JsonObject();
        o.add("match", toJson(server.store, match(server, call, call.param("idMatch")), server.loggedUser(call).id, true));
        return o;
    }

    /** Notes that the side (userRole) has seen the match, or (cancel) that it wants no more of it. */
    private static JsonObject mark(ReplacementServer server, ReplacementServer.Call call, String id, boolean cancel) {
        Match m = match(server, call, id);
        String role = call.param("userRole");
        if (!"driver".equals(role) && !"passenger".equals(role)) {
            throw new ReplacementServer.Refusal("Unknown role: " + role);
        }
        String now = LocalDateTime.now().format(Store.DATE_TIME);
        if (cancel) {
            m.cancelledBy = role;
        } else if (role.equals("driver")) {
            m.dtDriverShown = now;
        } else {
            m.dtPassengerShown = now;
        }
        JsonObject o = new JsonObject();
        if (cancel) {
            o.addProperty("result", true);
        }
        return o;
    }

    /**
     * The match as the viewer sees it: the other side as the commuter, the passenger's part of the
     * driver's way (spots) and its price; with details, both sides' users and routes and the
     * context of a conversation about the way (SuggestionDetails).
     */
    private static JsonObject toJson(Store store, Match m, int viewer, boolean details) {
        Store.Route driver = SearchEndpoints.route(store, m.idDriverRoute);
        Store.Route passenger = SearchEndpoints.route(store, m.idPassengerRoute);
        LocalDate day = LocalDate.parse(m.date);
        LocalDateTime[] trip = RideEndpoints.times(store, driver, day);
        SearchEndpoints.Way way = new SearchEndpoints.Way(driver);
        boolean drives = driver.idUser == viewer;
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.add("commuter", side(store, drives ? passenger : driver, drives ? "passenger" : "driver", details));
        if (details) {
            o.add("me", side(store, drives ? driver : passenger, drives ? "driver" : "passenger", true));
            JsonObject context = new JsonObject();
            context.addProperty("idRoute", driver.id);
            context.add("from", passenger.addressFrom.get("full"));
            context.add("fromPt", passenger.addressFrom.get("point"));
            context.add("to", passenger.addressTo.get("full"));
            context.add("toPt", passenger.addressTo.get("point"));
            o.add("conversationContext", context);
        }
        o.addProperty("match", true);
        o.add("price", SearchEndpoints.price(store, driver, way.price(driver, passenger.addressFrom, passenger.addressTo), viewer));
        o.add("spots", way.spots(driver, trip[0], passenger.addressFrom, passenger.addressTo));
        o.addProperty("idReservation", store.reservations.stream()
                .filter(r -> r.idRoute == driver.id && r.idPassenger == passenger.idUser && r.isOn(day)
                        && (r.status.equals("waiting") || r.status.equals("accepted")))
                .map(r -> r.id).findFirst().orElse(null));
        JsonArray unavailability = new JsonArray();
        if (SearchEndpoints.freeSeats(store, driver, day) < 1) {
            unavailability.add("driverNoFreeSeats");
        }
        if (trip[1].isBefore(LocalDateTime.now())) {
            unavailability.add("tripExpired");
        }
        o.add("unavailability", unavailability);
        o.addProperty("dtCreate", m.dtCreate);
        o.addProperty("dtDriverShown", m.dtDriverShown);
        o.addProperty("dtPassengerShown", m.dtPassengerShown);
        o.addProperty("date", m.date);
        return o;
    }

    /** One side of a match: its user and role, with details also its route's form. */
    private static JsonObject side(Store store, Store.Route route, String role, boolean details) {
        Store.User u = store.user(route.idUser);
        JsonObject user = u.brief();
        JsonObject o = new JsonObject();
        o.add("user", user);
        o.addProperty("role", role);
        if (details) {
            user.addProperty("login", u.login);
            user.addProperty("about", u.aboutMe);
            user.addProperty("yBorn", u.yBorn);
            user.addProperty("age", u.yBorn != null ? LocalDate.now().getYear() - u.yBorn : null);
            user.add("fbFriends", null);
            JsonObject r = route.brief(store);
            JsonObject gis = new JsonObject();
            gis.addProperty("polyline", route.polyline);
            gis.addProperty("distance", route.distance);
            gis.addProperty("duration", route.duration);
            r.add("gis", gis);
            o.add("route", r);
        }
        return o;
    }
}
