/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): finding and reading
 * routes. search finds the stored routes whose way passes within 5 km of the searched from point and
 * then of the to point, that run on the searched date or days (any date: a trip still to come) and
 * that the searcher may see (no carnet, visibility "all", or the searcher's carnet or its partner);
 * details gives one route on a date (its next trip when none is given) for the asker's part of the
 * way; getPhone gives a user's phone for a call. A route's form (RouteDetails, which holds
 * RouteSearch's fields) carries its spots: the route's start, waypoints and end and the asker's from
 * and to, each at its distance along the way and its time in the trip, the part of the way between
 * from and to priced by its share of the whole.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SearchEndpoints {

    /** How far from a route's way a searched point may lie, in metres. */
    private static final double NEAR = 5000;
    /** A from or to this close to the route's start or end is that place, in metres. */
    private static final double SAME_PLACE = 1000;

    private SearchEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint("/api/rest/v2/route/search", call -> search(server, call));
        server.endpoint("/api/rest/v2/route/details", call -> details(server, call));
        server.endpoint("/api/rest/v2/user/getPhone", call -> phone(server, call));
    }

    private record Found(Store.Route route, LocalDateTime[] trip) {
    }

    private static JsonObject search(ReplacementServer server, ReplacementServer.Call call) {
        JsonObject from = place(call.param("search_from"), call.param("search_fromPt"));
        JsonObject to = place(call.param("search_to"), call.param("search_toPt"));
        if (from == null || to == null) {
            throw new ReplacementServer.Refusal("Choose where from and where to");
        }
        Store store = server.store;
        String type = call.param("type");
        Integer idCarnet = call.intParam("idCarnet");
        LocalDateTime now = LocalDateTime.now();
        List<Found> found = new ArrayList<>();
        for (Store.Route route : store.routes) {
            LocalDateTime[] trip = trip(route, call.param("dateType"), call.param("date"), call.intParam("days"), now);
            boolean typeMatches = type == null || type.equals("all") || type.equals(route.type)
                    || type.equals("vehicle") && route.type.equals("undefined");
            boolean visible = route.idCarnet == 0 || "all".equals(route.visibility)
                    || idCarnet != null && (idCarnet == route.idCarnet || "carnetAndPartners".equals(route.visibility)
                    && store.carnet(route.idCarnet).partners.contains(idCarnet));
            if (trip != null && typeMatches && visible && new Way(route).passes(from, to)) {
                found.add(new Found(route, trip));
            }
        }
        found.sort(Comparator.comparing(f -> f.trip()[0]));
        int viewer = viewer(server, call);
        JsonArray routes = new JsonArray();
        ReplacementServer.page(found, call).forEach(f -> routes.add(route(store, f.route(), f.trip()[0].toLocalDate(), from, to, viewer)));
        JsonObject o = new JsonObject();
        o.add("routes", routes);
        o.addProperty("foundRows", found.size());
        return o;
    }

    /** The route's trip that a search for the date type (any, set, periodic) finds, or null. */
    private static LocalDateTime[] trip(Store.Route route, String dateType, String date, Integer days, LocalDateTime now) {
        LocalDateTime[] next = route.nextTrip(now);
        if ("set".equals(dateType)) {
            LocalDateTime[] trip = route.tripOn(LocalDate.parse(date));
            return route.runsOn(LocalDate.parse(date)) && !trip[1].isBefore(now) ? trip : null;
        } else if ("periodic".equals(dateType)) {
            return next != null && (route.days & days) != 0 ? next : null;
        }
        return next;
    }

    private static JsonObject details(ReplacementServer server, ReplacementServer.Call call) {
        Store.Route route = route(server.store, call.intParam("id"));
        LocalDate day;
        if (call.param("date") != null) {
            day = LocalDate.parse(call.param("date"));
        } else {
            LocalDateTime[] next = route.nextTrip(LocalDateTime.now());
            day = next != null ? next[0].toLocalDate() : route.date != null ? LocalDate.parse(route.date) : LocalDate.now();
        }
        JsonObject o = new JsonObject();
        o.add("details", route(server.store, route, day, place(call.param("from"), call.param("fromPt")),
                place(call.param("to"), call.param("toPt")), viewer(server, call)));
        return o;
    }

    private static JsonObject phone(ReplacementServer server, ReplacementServer.Call call) {
        server.loggedUser(call);
        Store.User user = server.store.user(call.intParam("idUser"));
        if (user == null || user.phone == null) {
            throw new ReplacementServer.Refusal("This user has not given a phone number");
        }
        JsonObject o = new JsonObject();
        o.addProperty("phone", user.phone);
        o.addProperty("prePhone", user.prePhone);
        o.addProperty("fullPhone", "+" + user.prePhone + user.phone);
        o.addProperty("logged", true);
        o.addProperty("isVisible", true);
        return o;
    }

    /** The stored route with this id; a refusal when there is none. */
    static Store.Route route(Store store, Integer id) {
        return store.routes.stream().filter(r -> id != null && r.id == id).findFirst()
                .orElseThrow(() -> new ReplacementServer.Refusal("There is no such route"));
    }

    /** The id of the user bound to the call's session, 0 when none is. */
    static int viewer(ReplacementServer server, ReplacementServer.Call call) {
        try {
            return server.loggedUser(call).id;
        } catch (ReplacementServer.Refusal e) {
            return 0;
        }
    }

    /** A place the app names with its "lng lat" point, in the Address form; null without both. */
    static JsonObject place(String name, String point) {
        return ReplacementServer.isBlank(name) || ReplacementServer.isBlank(point) ? null : RouteEndpoints.address(name, point);
    }

    /**
     * The route's RouteDetails form for its trip on the day, as the viewer sees it (the price is
     * what the viewer gives or receives), for the part of the way from-to (null: the whole way).
     */
    static JsonObject route(Store store, Store.Route route, LocalDate day, JsonObject from, JsonObject to, int viewer) {
        LocalDateTime[] trip = route.tripOn(day);
        Way way = new Way(route);
        JsonObject o = route.brief(store);
        o.addProperty("options", 0);
        o.addProperty("days", "periodic".equals(route.dateType) ? route.days : null);
        o.add("dtActiveTo", null);
        o.addProperty("tStart", route.tStart);
        o.addProperty("tEnd", route.tEnd);
        o.addProperty("date", day.toString());
        o.addProperty("visibility", route.visibility);
        o.addProperty("idCarnet", route.idCarnet);
        o.addProperty("dateType", route.dateType);
        o.addProperty("timeBase", route.timeBase);
        o.addProperty("freeSeats", freeSeats(store, route, day));
        o.add("price", price(store, route, way.price(route, from, to), viewer));
        o.add("spots", way.spots(route, trip[0], from, to));
        o.addProperty("description", route.description);
        o.add("vehicle", route.type.equals("person") ? null : store.user(route.idUser).vehicle);
        boolean ended = trip[1].isBefore(LocalDateTime.now());
        o.add("trip", route.trip(trip, route.runsOn(day) && !ended ? "active" : "weekdayNotMatch"));
        return o;
    }

    /** The route's seats that no accepted reservation takes on the day. */
    static int freeSeats(Store store, Store.Route route, LocalDate day) {
        return route.seats - store.reservations.stream()
                .filter(r -> r.idRoute == route.id && r.status.equals("accepted") && r.isOn(day)).mapToInt(r -> r.rooms).sum();
    }

    /** The Price form of a seat's price on the route, from the viewer's side (driver or passenger). */
    static JsonObject price(Store store, Store.Route route, float price, int viewer) {
        JsonObject o = ReplacementServer.currency(price);
        o.addProperty("price", price);
        o.add("asText", o.get("text"));
        o.addProperty("payment", store.user(route.idUser).features.contains("payments"));
        o.addProperty("fullPrice", route.price);
        o.addProperty("segmentPrice", price);
        o.addProperty("serviceFee", 0);
        o.add("reimbursement", null);
        o.addProperty("isNegotiable", route.priceNegotiable);
        o.addProperty("isCompanyCar", route.companyCar);
        o.addProperty("role", viewer == route.idUser ? "driver" : "passenger");
        return o;
    }

    /** A route's way: the points of its line (its places when it has none) and the distance along it to each. */
    static final class Way {
        private final List<double[]> points = new ArrayList<>();
        private final List<Double> along = new ArrayList<>();

        Way(Store.Route route) {
            if (route.polyline != null && !route.polyline.isBlank()) {
                for (String p : route.polyline.split(",")) {
                    points.add(latLng(p));
                }
            } else {
                points.add(latLng(route.addressFrom));
                route.waypoints.forEach(w -> points.add(latLng(w)));
                points.add(latLng(route.addressTo));
            }
            along.add(0.0);
            for (int i = 1; i < points.size(); i++) {
                along.add(along.get(i - 1) + MapsService.haversine(points.get(i - 1), points.get(i)));
            }
        }

        double length() {
            return along.get(along.size() - 1);
        }

        /** The distance along the way to the point's nearest place on it, and how far off the way it lies. */
        double[] locate(JsonObject address) {
            double[] p = latLng(address);
            double[] best = {0, MapsService.haversine(p, points.get(0))};
            for (int i = 1; i < points.size(); i++) {
                double[] a = points.get(i - 1);
                double[] b = points.get(i);
                // Flat projection onto the step, longitudes shrunk by the latitude's cosine.
                double k = Math.cos(Math.toRadians(a[0]));
                double dx = (b[1] - a[1]) * k;
                double dy = b[0] - a[0];
                double len = dx * dx + dy * dy;
                double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p[1] - a[1]) * k * dx + (p[0] - a[0]) * dy) / len));
                double[] q = {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
                double off = MapsService.haversine(p, q);
                if (off < best[1]) {
                    best = new double[]{along.get(i - 1) + MapsService.haversine(a, q), off};
                }
            }
            return best;
        }

        /** Whether the way passes near from and later near to. */
        boolean passes(JsonObject from, JsonObject to) {
            double[] a = locate(from);
            double[] b = locate(to);
            return a[1] <= NEAR && b[1] <= NEAR && a[0] < b[0];
        }

        /** A seat's price for the part from-to: the route's price by the part's share, rounded up. */
        float price(Store.Route route, JsonObject from, JsonObject to) {
            if (from == null || to == null || length() == 0) {
                return route.price;
            }
            return (float) Math.ceil(route.price * Math.min(1, (locate(to)[0] - locate(from)[0]) / length()));
        }

        /** The Spots form of the trip that starts at start, for the part from-to (null: the whole way). */
        JsonArray spots(Store.Route route, LocalDateTime start, JsonObject from, JsonObject to) {
            List<Object[]> spots = new ArrayList<>();
            spots.add(new Object[]{0.0, route.addressFrom, 0.0, "route-start"});
            route.waypoints.forEach(w -> spots.add(new Object[]{locate(w)[0], w, 0.0, "waypoint"}));
            spots.add(new Object[]{length(), route.addressTo, 0.0, "route-end"});
            Object[] end = spots.get(spots.size() - 1);
            Object[] fromSpot = part(spots, spots.get(0), from, " from");
            Object[] toSpot = part(spots, end, to, " to");
            spots.sort(Comparator.comparingDouble(s -> (double) s[0]));

            JsonArray list = new JsonArray();
            int first = spots.indexOf(fromSpot);
            int last = spots.indexOf(toSpot);
            for (int i = 0; i < spots.size(); i++) {
                Object[] s = spots.get(i);
                double share = length() == 0 ? 0 : (double) s[0] / length();
                String type = s[3] + (i == 0 ? " start" : "") + (i == spots.size() - 1 ? " end" : "")
                        + (i == first ? " segment-start" : i == last ? " segment-end" : i > first && i < last ? " segment-inside" : " segment-outside");
                JsonObject spot = new JsonObject();
                spot.addProperty("type", type);
                spot.addProperty("detour", Math.round((double) s[2]));
                spot.addProperty("estimated", !type.contains("route-"));
                spot.addProperty("distance", Math.round(share * route.distance));
                spot.addProperty("time", start.plusSeconds(Math.round(share * route.duration)).atZone(ZoneId.systemDefault()).toEpochSecond());
                spot.add("address", (JsonObject) s[1]);
                spot.addProperty("position", share);
                list.add(spot);
            }
            return list;
        }

        /**
         * The spot of the asker's from or to: the route's own start or end when the place is that
         * one or none is given, else a new spot on the way.
         */
        private Object[] part(List<Object[]> spots, Object[] own, JsonObject place, String token) {
            if (place == null || MapsService.haversine(latLng(place), latLng((JsonObject) own[1])) <= SAME_PLACE) {
                own[3] = own[3] + token;
                return own;
            }
            double[] at = locate(place);
            Object[] spot = {at[0], place, at[1], token.trim()};
            spots.add(spot);
            return spot;
        }

        private static double[] latLng(JsonObject address) {
            return latLng(address.get("point").getAsString());
        }

        /** {lat, lng} of a "lng lat" point. */
        private static double[] latLng(String lngLat) {
            String[] p = lngLat.trim().split("\\s+");
            return new double[]{Double.parseDouble(p[1]), Double.parseDouble(p[0])};
        }
    }
}
