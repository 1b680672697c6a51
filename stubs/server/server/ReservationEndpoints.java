/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): reservations.
 * reserve stores the logged user's booking of seats on a driver's route (a passenger's own, or the
 * driver's for the owner of a passenger route) on a date the route runs, or on days of a periodic
 * one, for the passenger's part of the way (the whole way by default), while the trip has the seats;
 * it waits for the other side, who is told by a push (notification/reservation/new-added). manage
 * lets the answering side accept (while the seats are free) or decline a waiting reservation and
 * either side cancel a waiting or accepted one; the other side is told by a push
 * (notification/reservation/status-change). details, reservationsToRoute and history read them for
 * their driver and passenger.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

final class ReservationEndpoints {

    private ReservationEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint("/api/rest/v2/reservation/reserve", call -> reserve(server, call));
        server.endpoint("/api/rest/v2/reservation/details", call -> details(server, call));
        server.endpoint("/api/rest/v2/reservation/reservationsToRoute", call -> reservationsToRoute(server, call));
        server.endpoint("/api/rest/v2/reservation/history", call -> history(server, call));
        server.endpoint("/api/rest/v2/reservation/manage", call -> manage(server, call));
    }

    private static JsonObject reserve(ReplacementServer server, ReplacementServer.Call call) {
        Store store = server.store;
        Store.User user = server.loggedUser(call);
        Store.Route route = SearchEndpoints.route(store, call.intParam("idRoute"));
        if (route.type.equals("person")) {
            throw new ReplacementServer.Refusal("This route offers no seats");
        }
        Store.Reservation r = new Store.Reservation();
        r.idRoute = route.id;
        r.idDriver = route.idUser;
        r.idPassenger = user.id;
        r.initiator = "passenger";
        if (user.id == route.idUser) {
            if (call.intParam("idRoutePassenger") == null) {
                throw new ReplacementServer.Refusal("You cannot book a place in your own trip");
            }
            r.idRoutePassenger = call.intParam("idRoutePassenger");
            r.idPassenger = SearchEndpoints.route(store, r.idRoutePassenger).idUser;
            r.initiator = "driver";
        }
        r.rooms = call.intParam("rooms") != null ? call.intParam("rooms") : 0;
        if (r.rooms < 1) {
            throw new ReplacementServer.Refusal("Book at least one seat");
        }
        if ("periodic".equals(call.param("dateType"))) {
            r.days = call.intParam("days");
            r.dateFrom = call.param("dateFrom");
            r.dateTo = call.param("dateTo");
            if (r.days == null || r.days == 0 || !"periodic".equals(route.dateType) || (r.days & ~route.days) != 0) {
                throw new ReplacementServer.Refusal("The driver is not going on these days");
            }
        } else {
            r.date = call.param("date");
            if (r.date == null || !route.runsOn(LocalDate.parse(r.date))
                    || route.tripOn(LocalDate.parse(r.date))[1].isBefore(LocalDateTime.now())) {
                throw new ReplacementServer.Refusal("The driver is not going that day");
            }
        }
        if (store.reservations.stream().anyMatch(o -> o.idRoute == r.idRoute && o.idPassenger == r.idPassenger
                && isActive(o) && Objects.equals(o.date, r.date))) {
            throw new ReplacementServer.Refusal("You have already booked this ride");
        }
        if (!hasSeats(store, route, r)) {
            throw new ReplacementServer.Refusal("There are not enough free seats");
        }
        JsonObject from = SearchEndpoints.place(call.param("search_from"), call.param("search_fromPt"));
        JsonObject to = SearchEndpoints.place(call.param("search_to"), call.param("search_toPt"));
        r.addressFrom = from != null ? from : route.addressFrom;
        r.addressTo = to != null ? to : route.addressTo;
        SearchEndpoints.Way way = new SearchEndpoints.Way(route);
        if (!way.passes(r.addressFrom, r.addressTo)) {
            throw new ReplacementServer.Refusal("The route does not pass there");
        }
        r.price = way.price(route, r.addressFrom, r.addressTo);
        r.description = call.param("description");
        r.dtCreate = LocalDateTime.now().format(Store.DATE_TIME);
        r.id = store.reservations.stream().mapToInt(o -> o.id).max().orElse(0) + 1;
        r.change("waiting");
        store.reservations.add(r);

        int other = r.initiator.equals("passenger") ? r.idDriver : r.idPassenger;
        JsonObject push = new JsonObject();
        push.add("reservation", toJson(store, r, other));
        push.add("notification", notification("Nowa rezerwacja", user.display() + " rezerwuje przejazd " + caption(r)
                + ", miejsca: " + r.rooms));
        server.push(other, "notification/reservation/new-added", push, false);
        JsonObject o = new JsonObject();
        o.addProperty("idReservation", r.id);
        return o;
    }

    private static JsonObject manage(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        Store.Reservation r = reservation(server.store, call.intParam("idReservation"), user);
        String role = user.id == r.idDriver ? "driver" : "passenger";
        String status;
        String title;
        String act = String.valueOf(call.param("act"));
        switch (act) {
            case "accept":
            case "decline":
                if (role.equals(r.initiator) || !r.status.equals("waiting")) {
                    throw new ReplacementServer.Refusal("This reservation is not waiting for your answer");
                }
                if (act.equals("accept") && !hasSeats(server.store, SearchEndpoints.route(server.store, r.idRoute), r)) {
                    throw new ReplacementServer.Refusal("There are not enough free seats");
                }
                status = act.equals("accept") ? "accepted" : "declined";
                title = act.equals("accept") ? "Rezerwacja zaakceptowana" : "Rezerwacja odrzucona";
                break;
            case "cancel":
                if (!isActive(r)) {
                    throw new ReplacementServer.Refusal("This reservation can no longer be cancelled");
                }
                status = role + "Cancelled";
                title = "Rezerwacja anulowana";
                break;
            default:
                throw new ReplacementServer.Refusal("Unknown action: " + act);
        }
        JsonObject push = new JsonObject();
        push.addProperty("idReservation", r.id);
        push.addProperty("status", status);
        push.addProperty("prevStatus", r.status);
        push.add("notification", notification(title, user.display() + ": " + caption(r)));
        r.change(status);
        server.push(role.equals("driver") ? r.idPassenger : r.idDriver, "notification/reservation/status-change", push, false);
        JsonObject o = new JsonObject();
        o.addProperty("result", status);
        return o;
    }

    private static JsonObject details(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        JsonObject o = new JsonObject();
        o.add("details", toJson(server.store, reservation(server.store, call.intParam("idReservation"), user), user.id));
        return o;
    }

    private static JsonObject reservationsToRoute(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        Store.Route route = SearchEndpoints.route(server.store, call.intParam("idRoute"));
        LocalDate day = call.param("date") != null ? LocalDate.parse(call.param("date")) : null;
        List<String> statuses = call.params.get("status[]");
        JsonArray list = new JsonArray();
        server.store.reservations.stream()
                .filter(r -> r.idRoute == route.id && (user.id == r.idDriver || user.id == r.idPassenger))
                .filter(r -> (day == null || r.isOn(day)) && (statuses == null || statuses.contains(r.status)))
                .forEach(r -> list.add(toJson(server.store, r, user.id)));
        JsonObject o = new JsonObject();
        o.add("reservations", list);
        return o;
    }

    private static JsonObject history(ReplacementServer server, ReplacementServer.Call call) {
        Store.Reservation r = reservation(server.store, call.intParam("idReservation"), server.loggedUser(call));
        int lastId = call.intParam("lastId") != null ? call.intParam("lastId") : 0;
        JsonArray list = new JsonArray();
        r.history.stream().filter(h -> h.get("id").getAsInt() > lastId).forEach(list::add);
        JsonObject o = new JsonObject();
        o.add("history", list);
        return o;
    }

    /** The reservation with this id of which the user is the driver or the passenger. */
    static Store.Reservation reservation(Store store, Integer id, Store.User user) {
        return store.reservations.stream()
                .filter(r -> id != null && r.id == id && (r.idDriver == user.id || r.idPassenger == user.id))
                .findFirst().orElseThrow(() -> new ReplacementServer.Refusal("There is no such reservation"));
    }

    /**
     * The reservation's ReservationDetails form as the viewer sees it, on its date (for days, the
     * route's next trip on one of them).
     */
    static JsonObject toJson(Store store, Store.Reservation r, int viewer) {
        Store.Route route = SearchEndpoints.route(store, r.idRoute);
        LocalDate day = r.date != null ? LocalDate.parse(r.date) : IntStream.range(0, 7)
                .mapToObj(LocalDate.now()::plusDays).filter(d -> r.isOn(d) && route.runsOn(d)).findFirst().orElse(LocalDate.now());
        LocalDateTime[] trip = route.tripOn(day);
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("idRoute", r.idRoute);
        o.addProperty("idDriver", r.idDriver);
        o.addProperty("idPassenger", r.idPassenger);
        o.addProperty("date", r.date);
        o.addProperty("dateFrom", r.dateFrom);
        o.addProperty("dateTo", r.dateTo);
        o.addProperty("days", r.days);
        o.addProperty("rooms", r.rooms);
        o.addProperty("description", r.description);
        o.addProperty("payment", store.user(r.idDriver).features.contains("payments"));
        o.addProperty("status", r.status);
        o.addProperty("initiator", r.initiator);
        o.addProperty("dtCreate", r.dtCreate);
        o.addProperty("dtExpiration", trip[0].format(Store.DATE_TIME));
        o.add("driver", store.user(r.idDriver).brief());
        o.add("passenger", store.user(r.idPassenger).brief());
        o.add("addressFrom", r.addressFrom);
        o.add("addressTo", r.addressTo);
        o.addProperty("caption", caption(r));
        o.add("price", SearchEndpoints.price(store, route, r.price, viewer));
        o.add("spots", new SearchEndpoints.Way(route).spots(route, trip[0], r.addressFrom, r.addressTo));
        return o;
    }

    private static boolean isActive(Store.Reservation r) {
        return r.status.equals("waiting") || r.status.equals("accepted");
    }

    /** Whether the route's trips on the reservation's date (or its days in the week to come) have its seats free. */
    private static boolean hasSeats(Store store, Store.Route route, Store.Reservation r) {
        LocalDate first = r.date != null ? LocalDate.parse(r.date) : LocalDate.now();
        return IntStream.range(0, r.date != null ? 1 : 7).mapToObj(first::plusDays).filter(r::isOn)
                .allMatch(day -> SearchEndpoints.freeSeats(store, route, day) >= r.rooms);
    }

    private static String caption(Store.Reservation r) {
        return Store.Route.place(r.addressFrom) + " - " + Store.Route.place(r.addressTo) + (r.date != null ? ", " + r.date : "");
    }

    static JsonObject notification(String title, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("text", text);
        o.add("subText", null);
        o.addProperty("vibrate", true);
        o.addProperty("ongoing", false);
        return o;
    }
}
