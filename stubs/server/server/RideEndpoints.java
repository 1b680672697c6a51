/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the ride day and its
 * trips. getRide gives one day of a route (to its owner) or of a reservation (to its driver or
 * passenger): the driver's route, the driver and the passengers whose bookings take seats that day
 * (the asker's own booking in any state), the bookings still waiting, and each user's from and to
 * point in the order the driver's way passes them, with the time the trip reaches it; a passenger's
 * route that a driver's booking serves shows that driver's ride. A trip can be cancelled and
 * restored for one day (the driver for his route or for a passenger's booking, the passenger for
 * his own), and its time and the owner's role changed for chosen days while no one else rides with
 * him; tripPlan turns the points' times and the way's legs into each stop's arrival and departure.
 * route/remove deletes a route and cancels its bookings, telling each passenger by a push;
 * carnet/upcomingRoutes lists the coming trips of the routes of the user's carnet's members.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class RideEndpoints {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * One day's change to the trip of a route or a reservation (type "route" or "reservation"):
     * a side's cancellation (status driverExcluded, passengerExcluded or reservationCancelled),
     * other times, or the role the route's owner takes that day (routeType).
     */
    static class TripChange {
        String type;
        int id;
        String date;
        String status;
        String tStart;
        String tEnd;
        String timeBase;
        String routeType;
    }

    private RideEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint("/api/rest/v2/ride/getRide", call -> ride(server, call));
        server.endpoint("/api/rest/v2/ride/cancelTrip", call -> cancelTrip(server, call, true));
        server.endpoint("/api/rest/v2/ride/restoreTrip", call -> cancelTrip(server, call, false));
        server.endpoint("/api/rest/v2/ride/tripsInfo", call -> tripsInfo(server, call));
        server.endpoint("/api/rest/v2/ride/tripInfo", call -> tripInfo(server, call));
        server.endpoint("/api/rest/v2/ride/tripsUpdate", call -> update(server, call, call.params.get("dates[]")));
        server.endpoint("/api/rest/v2/ride/tripUpdate", call -> update(server, call, call.params.get("date")));
        server.endpoint("/api/rest/v2/ride/tripPlan", RideEndpoints::tripPlan);
        server.endpoint("/api/rest/v2/route/remove", call -> remove(server, call));
        server.endpoint("/api/rest/v2/carnet/upcomingRoutes", call -> carnetUpcoming(server, call));
    }

    /** The change to that day's trip of the route or reservation; made when create is set, else null when none. */
    static TripChange change(Store store, String type, int id, LocalDate day, boolean create) {
        TripChange c = store.tripChanges.stream()
                .filter(t -> t.type.equals(type) && t.id == id && t.date.equals(day.toString())).findFirst().orElse(null);
        if (c == null && create) {
            c = new TripChange();
            c.type = type;
            c.id = id;
            c.date = day.toString();
            store.tripChanges.add(c);
        }
        return c;
    }

    /** The start and end of the route's trip on the day, as changed for that day. */
    static LocalDateTime[] times(Store store, Store.Route route, LocalDate day) {
        TripChange c = change(store, "route", route.id, day, false);
        return c == null || c.tStart == null ? route.tripOn(day)
                : new LocalDateTime[]{day.atTime(LocalTime.parse(c.tStart)), day.atTime(LocalTime.parse(c.tEnd))};
    }

    /** The role the route's owner takes on the day: the route's type unless changed for that day. */
    static String type(Store store, Store.Route route, LocalDate day) {
        TripChange c = change(store, "route", route.id, day, false);
        return c != null && c.routeType != null ? c.routeType : route.type;
    }

    /** The route's trip status on the day for its owner. */
    private static String routeStatus(Store store, Store.Route route, LocalDate day) {
        TripChange c = change(store, "route", route.id, day, false);
        return !route.runsOn(day) ? "weekdayNotMatch" : "deleted".equals(route.status) ? "routeDeleted"
                : c != null && c.status != null ? c.status : "active";
    }

    /** The passenger's trip status on the day of the booking, after the driver's. */
    private static String status(Store store, Store.Reservation r, LocalDate day, String driverStatus) {
        TripChange c = change(store, "reservation", r.id, day, false);
        if (c != null && c.status != null) {
            return c.status;
        }
        return !driverStatus.equals("active") ? driverStatus
                : r.status.equals("accepted") ? "driverConfirmed" : r.status.equals("waiting") ? "reservationWaiting" : "reservationCancelled";
    }

    /** The route with this id that the user owns; a refusal when there is none. */
    static Store.Route own(Store store, Integer id, Store.User user) {
        Store.Route route = SearchEndpoints.route(store, id);
        if (route.idUser != user.id) {
            throw new ReplacementServer.Refusal("There is no such route");
        }
        return route;
    }

    private static LocalDate day(ReplacementServer.Call call, String name) {
        String date = call.param(name);
        if (ReplacementServer.isBlank(date)) {
            throw new ReplacementServer.Refusal("Choose the day of the trip");
        }
        return LocalDate.parse(date);
    }

    private static JsonObject ride(ReplacementServer server, ReplacementServer.Call call) {
        Store store = server.store;
        Store.User user = server.loggedUser(call);
        LocalDate day = day(call, "date");
        if ("reservation".equals(call.param("type"))) {
            Store.Reservation r = ReservationEndpoints.reservation(store, call.intParam("id"), user);
            JsonObject ride = rideDay(store, user.id, SearchEndpoints.route(store, r.idRoute), r, day);
            ride.addProperty("idReservation", r.id);
            ride.add("reservation", ReservationEndpoints.toJson(store, r, user.id));
            return answer(ride);
        }
        Store.Route route = own(store, call.intParam("id"), user);
        Store.Reservation served = store.reservations.stream()
                .filter(r -> Objects.equals(r.idRoutePassenger, route.id) && r.status.equals("accepted") && r.isOn(day))
                .findFirst().orElse(null);
        JsonObject ride = served != null ? rideDay(store, user.id, SearchEndpoints.route(store, served.idRoute), served, day)
                : rideDay(store, user.id, route, null, day);
        ride.addProperty("idRoute", route.id);
        ride.add("route", SearchEndpoints.route(store, route, day, null, null, user.id));
        ride.add("matches", SuggestionEndpoints.list(store, route, day, user.id));
        return answer(ride);
    }

    private static JsonObject answer(JsonObject ride) {
        JsonObject o = new JsonObject();
        o.add("ride", ride);
        return o;
    }

    /**
     * The day of the route (RideDay): its owner and, when he drives, the passengers of the
     * bookings that take seats that day (mine in any state) and the bookings waiting.
     */
    private static JsonObject rideDay(Store store, int viewer, Store.Route route, Store.Reservation mine, LocalDate day) {
        LocalDateTime[] trip = times(store, route, day);
        boolean drives = !type(store, route, day).equals("person");
        String driverStatus = routeStatus(store, route, day);
        Day ride = new Day(store, route, trip);
        ride.add(store.user(route.idUser), drives ? "driver" : "passenger", route.addressFrom, route.addressTo, null, driverStatus);
        JsonArray waiting = new JsonArray();
        for (Store.Reservation r : store.reservations) {
            if (!drives || r.idRoute != route.id || !r.isOn(day)) {
                continue;
            }
            if (r == mine || r.status.equals("accepted")) {
                ride.add(store.user(r.idPassenger), "passenger", r.addressFrom, r.addressTo, r, status(store, r, day, driverStatus));
            } else if (r.status.equals("waiting")) {
                JsonObject w = ride.user(store.user(r.idPassenger), "passenger", r.addressFrom, r.addressTo);
                w.add("reservation", ReservationEndpoints.toJson(store, r, viewer));
                w.add("addressFrom", r.addressFrom);
                w.add("addressTo", r.addressTo);
                waiting.add(w);
            }
        }

        JsonObject t = new JsonObject();
        t.addProperty("date", trip[0].format(Store.DATE_TIME));
        t.addProperty("end", trip[1].format(Store.DATE_TIME));
        t.addProperty("status", mine != null ? status(store, mine, day, driverStatus) : driverStatus);
        t.addProperty("diff", 0);
        JsonObject o = new JsonObject();
        o.addProperty("date", day.toString());
        o.add("trip", t);
        o.add("driverRoute", drives ? SearchEndpoints.route(store, route, day, null, null, viewer) : null);
        o.add("users", ride.users);
        o.add("usersOrder", ride.usersOrder);
        o.add("waitingUsers", waiting);
        o.add("userPoints", ride.userPoints);
        o.add("points", ride.points);
        JsonArray order = new JsonArray();
        ride.order.sort(Comparator.comparingDouble(p -> p[0]));
        ride.order.forEach(p -> order.add((int) p[1]));
        JsonArray pointsOrder = new JsonArray();
        pointsOrder.add(order);
        o.add("pointsOrder", pointsOrder);
        return o;
    }

    /** The users and points of a ride day as they are added, each point at its distance along the way. */
    private static final class Day {
        final JsonObject users = new JsonObject();
        final JsonArray usersOrder = new JsonArray();
        final JsonObject userPoints = new JsonObject();
        final JsonObject points = new JsonObject();
        final List<double[]> order = new ArrayList<>();
        private final Store store;
        private final Store.Route route;
        private final LocalDateTime[] trip;
        private final SearchEndpoints.Way way;

        Day(Store store, Store.Route route, LocalDateTime[] trip) {
            this.store = store;
            this.route = route;
            this.trip = trip;
            this.way = new SearchEndpoints.Way(route);
        }

        /** A user of the day (RideDay.User) going from-to in the role, with the booking and trip status. */
        void add(Store.User u, String role, JsonObject from, JsonObject to, Store.Reservation r, String status) {
            boolean driver = usersOrder.isEmpty() && role.equals("driver");
            double along = driver ? -1 : way.locate(from)[0];
            int idFrom = point(u, from, driver ? "start" : "from pickup", along);
            int idTo = point(u, to, driver ? "end" : "to dropoff", driver ? Double.MAX_VALUE : way.locate(to)[0]);
            JsonObject o = user(u, role, from, to);
            o.addProperty("status", status);
            o.addProperty("departure", at(along).format(Store.DATE_TIME));
            o.add("reservation", r != null ? ReservationEndpoints.toJson(store, r, u.id) : null);
            users.add(String.valueOf(u.id), o);
            usersOrder.add(u.id);
            JsonArray ids = new JsonArray();
            ids.add(idFrom);
            ids.add(idTo);
            userPoints.add(String.valueOf(u.id), ids);
        }

        /** The user's short form with the role and the context of a conversation about the way from-to. */
        JsonObject user(Store.User u, String role, JsonObject from, JsonObject to) {
            JsonObject o = u.brief();
            o.addProperty("role", role);
            JsonObject context = new JsonObject();
            context.addProperty("idRoute", route.id);
            context.add("from", from.get("full"));
            context.add("fromPt", from.get("point"));
            context.add("to", to.get("full"));
            context.add("toPt", to.get("point"));
            o.add("conversationContext", context);
            JsonObject byUser = new JsonObject();
            byUser.addProperty("hash", Store.md5("conversation|" + route.id + "|" + u.id));
            o.add("conversationContextByUser", byUser);
            return o;
        }

        /** When the trip reaches the place this far along the way: the trip's time for that share of the way. */
        private LocalDateTime at(double along) {
            double share = way.length() == 0 ? 0 : Math.max(0, Math.min(along, way.length())) / way.length();
            return trip[0].plusSeconds(Math.round(share * Duration.between(trip[0], trip[1]).getSeconds()));
        }

        /** Adds a point of the user at the place this far along the way; returns its id. */
        private int point(Store.User u, JsonObject address, String type, double along) {
            int id = order.size() + 1;
            JsonObject p = new JsonObject();
            p.addProperty("idUser", u.id);
            p.add("address", address);
            p.addProperty("type", type);
            p.addProperty("expectedTime", at(along).format(TIME));
            p.add("description", null);
            points.add(String.valueOf(id), p);
            order.add(new double[]{along, id});
            return id;
        }
    }

    private static JsonObject cancelTrip(ReplacementServer server, ReplacementServer.Call call, boolean cancel) {
        Store store = server.store;
        Store.User user = server.loggedUser(call);
        LocalDate day = day(call, "date");
        String type = "reservation".equals(call.param("type")) ? "reservation" : "route";
        Store.Route route;
        String status;
        int id;
        if (type.equals("reservation")) {
            Store.Reservation r = ReservationEndpoints.reservation(store, call.intParam("id"), user);
            if (!r.isOn(day) || !(r.status.equals("waiting") || r.status.equals("accepted"))) {
                throw new ReplacementServer.Refusal("This booking does not ride that day");
            }
            route = SearchEndpoints.route(store, r.idRoute);
            status = user.id == r.idPassenger ? "reservationCancelled" : "passengerExcluded";
            id = r.id;
        } else {
            route = own(store, call.intParam("id"), user);
            status = "driverExcluded";
            id = route.id;
        }
        if (!route.runsOn(day) || times(store, route, day)[1].isBefore(LocalDateTime.now())) {
            throw new ReplacementServer.Refusal("There is no trip to come that day");
        }
        TripChange c = change(store, type, id, day, true);
        if (cancel && c.status != null) {
            throw new ReplacementServer.Refusal("This trip is already cancelled");
        }
        if (!cancel && !status.equals(c.status)) {
            throw new ReplacementServer.Refusal("You have not cancelled this trip");
        }
        c.status = cancel ? status : null;
        return new JsonObject();
    }

    /** The trip's form with what may be changed in it (AbsTrip.Info). */
    private static JsonObject info(Store store, Store.Route route, LocalDate day) {
        TripChange c = change(store, "route", route.id, day, false);
        boolean hasPassengers = store.reservations.stream()
                .anyMatch(r -> r.idRoute == route.id && r.status.equals("accepted") && r.isOn(day));
        boolean isPassenger = store.reservations.stream()
                .anyMatch(r -> Objects.equals(r.idRoutePassenger, route.id) && r.status.equals("accepted") && r.isOn(day));
        JsonObject o = route.trip(times(store, route, day), routeStatus(store, route, day));
        o.addProperty("type", type(store, route, day));
        o.addProperty("timeBase", c != null && c.timeBase != null ? c.timeBase : route.timeBase);
        o.addProperty("hasPassengers", hasPassengers);
        o.addProperty("isPassenger", isPassenger);
        JsonObject editable = new JsonObject();
        editable.addProperty("time", !hasPassengers && !isPassenger);
        editable.addProperty("type", !hasPassengers && !isPassenger);
        o.add("editable", editable);
        return o;
    }

    /** The trips of the route's week from the day (only that day for a route on one date). */
    private static JsonObject tripsInfo(ReplacementServer server, ReplacementServer.Call call) {
        Store.Route route = own(server.store, call.intParam("idRoute"), server.loggedUser(call));
        LocalDate day = day(call, "date");
        JsonArray trips = new JsonArray();
        IntStream.range(0, "periodic".equals(route.dateType) ? 7 : 1).forEach(i -> trips.add(info(server.store, route, day.plusDays(i))));
        JsonObject o = new JsonObject();
        o.add("trips", trips);
        return o;
    }

    private static JsonObject tripInfo(ReplacementServer server, ReplacementServer.Call call) {
        Store.Route route = own(server.store, call.intParam("idRoute"), server.loggedUser(call));
        JsonObject o = new JsonObject();
        o.add("trip", info(server.store, route, day(call, "date")));
        return o;
    }

    /**
     * Sets the time (of the start or the end, as timeBase says; the trip keeps its length) or the
     * owner's role on each of the days, when no one else rides with him then.
     */
    private static JsonObject update(ReplacementServer server, ReplacementServer.Call call, List<String> dates) {
        Store store = server.store;
        Store.Route route = own(store, call.intParam("idRoute"), server.loggedUser(call));
        String time = call.param("time");
        String type = call.param("type");
        if (dates == null || dates.isEmpty() || time == null && type == null) {
            throw new ReplacementServer.Refusal("Choose the days and what to change");
        }
        if (type != null && !List.of("vehicle", "person", "undefined").contains(type)) {
            throw new ReplacementServer.Refusal("Unknown route type: " + type);
        }
        for (String date : dates) {
            LocalDate day = LocalDate.parse(date);
            LocalDateTime[] trip = times(store, route, day);
            if (!route.runsOn(day) || trip[1].isBefore(LocalDateTime.now())) {
                throw new ReplacementServer.Refusal("There is no trip to come on " + date);
            }
            if (!info(store, route, day).getAsJsonObject("editable").get("time").getAsBoolean()) {
                throw new ReplacementServer.Refusal("Others ride with you on " + date + ": the trip cannot be changed");
            }
            TripChange c = change(store, "route", route.id, day, true);
            if (time != null) {
                Duration length = Duration.between(trip[0], trip[1]);
                boolean end = "tEnd".equals(call.param("timeBase"));
                LocalTime t = LocalTime.parse(time);
                c.tStart = (end ? t.minus(length) : t).format(TIME);
                c.tEnd = (end ? t : t.plus(length)).format(TIME);
                c.timeBase = end ? "tEnd" : "tStart";
            }
            if (type != null) {
                c.routeType = type;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    /**
     * The stops of a trip on the date: the first leaves at its expected time, each next one is
     * reached a leg later and left then, or at its expected time when that is later; offset
     * (seconds) shifts the expected times.
     */
    private static JsonObject tripPlan(ReplacementServer.Call call) {
        LocalDate day = day(call, "date");
        String[] expected = String.valueOf(call.param("expectedTimes")).split("\\|", -1);
        String[] legs = String.valueOf(call.param("legDurations")).split("\\|", -1);
        int offset = call.intParam("offset") != null ? call.intParam("offset") : 0;
        if (expected[0].isEmpty() || legs.length < expected.length - 1) {
            throw new ReplacementServer.Refusal("The trip needs its start time and a leg between each two stops");
        }
        JsonArray stops = new JsonArray();
        LocalDateTime departure = null;
        for (int i = 0; i < expected.length; i++) {
            LocalDateTime at = expected[i].isEmpty() ? null : day.atTime(LocalTime.parse(expected[i])).plusSeconds(offset);
            LocalDateTime arrival = i == 0 ? at : departure.plusSeconds(Long.parseLong(legs[i - 1]));
            departure = at != null && at.isAfter(arrival) ? at : arrival;
            JsonObject stop = new JsonObject();
            stop.addProperty("expected", at != null ? at.format(Store.DATE_TIME) : null);
            stop.addProperty("arrival", arrival.format(Store.DATE_TIME));
            stop.addProperty("departure", departure.format(Store.DATE_TIME));
            stops.add(stop);
        }
        JsonObject o = new JsonObject();
        o.add("stops", stops);
        return o;
    }

    private static JsonObject remove(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        Store.Route route = own(server.store, call.intParam("idRoute"), user);
        if ("deleted".equals(route.status)) {
            throw new ReplacementServer.Refusal("This route has already been removed");
        }
        route.status = "deleted";
        for (Store.Reservation r : server.store.reservations) {
            if (r.idRoute == route.id && (r.status.equals("waiting") || r.status.equals("accepted"))) {
                JsonObject push = new JsonObject();
                push.addProperty("idReservation", r.id);
                push.addProperty("status", "driverCancelled");
                push.addProperty("prevStatus", r.status);
                push.add("notification", ReservationEndpoints.notification("Przejazd odwołany", user.display() + ": " + route.caption()));
                r.change("driverCancelled");
                server.push(r.idPassenger, "notification/reservation/status-change", push, false);
            }
        }
        return new JsonObject();
    }

    /** The coming trips of the routes of the members of the user's carnet, soonest first. */
    private static JsonObject carnetUpcoming(ReplacementServer server, ReplacementServer.Call call) {
        Store store = server.store;
        Store.User user = server.loggedUser(call);
        if (user.idCarnet == 0) {
            throw new ReplacementServer.Refusal("You are not a member of a carnet");
        }
        LocalDateTime now = LocalDateTime.now();
        List<Store.Route> routes = store.routes.stream()
                .filter(r -> store.user(r.idUser).idCarnet == user.idCarnet && r.nextTrip(now) != null)
                .sorted(Comparator.comparing(r -> r.nextTrip(now)[0]))
                .collect(Collectors.toList());
        JsonArray list = new JsonArray();
        ReplacementServer.page(routes, call).forEach(r -> list.add(r.upcoming(store, r.nextTrip(now))));
        JsonObject o = new JsonObject();
        o.add("routes", list);
        o.addProperty("foundRows", routes.size());
        return o;
    }
}
