/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the route endpoints.
 * add-route stores the route that the app's RouteApi.Builder.AddRoute posts (its gis[...] places,
 * way, distance and duration, term, times, seats, price, description, carnet and visibility) as a
 * Store.Route of the logged user; calculatePrice suggests a price per seat for a distance, at
 * 0.40 zł a whole kilometre shared by the seats (at least 2 zł), the maximum 1.8 times that (at
 * least 5 zł), both rounded up; broadcast marks the owner's carnet route as announced to the
 * carnet's members (the text messages themselves are not sent).
 */
package server;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

final class RouteEndpoints {

    private static final float PRICE_PER_KM = 0.4f;

    private RouteEndpoints() {
    }

    static void register(ReplacementServer server) {
        server.endpoint("/api/rest/v2/route/add-route", call -> addRoute(server, call));
        server.endpoint("/api/rest/v2/route/calculatePrice", RouteEndpoints::calculatePrice);
        server.endpoint("/api/rest/v2/route/broadcast", call -> broadcast(server, call));
    }

    private static JsonObject addRoute(ReplacementServer server, ReplacementServer.Call call) {
        Store.User user = server.loggedUser(call);
        Store store = server.store;
        Store.Route route = new Store.Route();
        route.idUser = user.id;
        route.addressFrom = address(call, "gis[from]");
        route.addressTo = address(call, "gis[to]");
        for (int i = 0; call.param("gis[waypoints][" + i + "][point]") != null; i++) {
            route.waypoints.add(address(call, "gis[waypoints][" + i + "]"));
        }
        route.polyline = call.param("gis[pline]");
        route.distance = required(call.intParam("gis[distance]"), "distance");
        route.duration = required(call.intParam("gis[duration]"), "duration");
        if (route.distance <= 0 || route.duration <= 0) {
            throw new ReplacementServer.Refusal("The route has no length");
        }

        route.type = call.param("type");
        if (!List.of("vehicle", "person", "undefined").contains(route.type)) {
            throw new ReplacementServer.Refusal("Unknown route type: " + route.type);
        }
        route.dateType = call.param("dateType");
        if ("periodic".equals(route.dateType)) {
            route.days = required(call.intParam("days"), "days");
            if (route.days < 1 || route.days > 127) {
                throw new ReplacementServer.Refusal("Choose the days of the week");
            }
        } else if ("set".equals(route.dateType)) {
            route.date = required(call.param("date"), "date");
            if (LocalDate.parse(route.date).isBefore(LocalDate.now())) {
                throw new ReplacementServer.Refusal("The date has passed");
            }
        } else {
            throw new ReplacementServer.Refusal("Unknown date type: " + route.dateType);
        }
        route.tStart = required(call.param("tStart"), "tStart");
        route.tEnd = required(call.param("tEnd"), "tEnd");
        route.timeBase = "tEnd".equals(call.param("timeBase")) ? "tEnd" : "tStart";

        if (!route.type.equals("person")) {
            route.seats = required(call.intParam("rooms"), "rooms");
            route.price = required(call.intParam("price"), "price");
            if (route.seats < 1) {
                throw new ReplacementServer.Refusal("Offer at least one seat");
            }
            route.priceNegotiable = "1".equals(call.param("priceNegotiable"));
            route.companyCar = "1".equals(call.param("companyCar"));
        }
        route.description = call.param("description");
        Integer idCarnet = call.intParam("idCarnet");
        if (idCarnet != null && idCarnet > 0) {
            if (idCarnet != user.idCarnet) {
                throw new ReplacementServer.Refusal("You are not a member of this carnet");
            }
            route.idCarnet = idCarnet;
            route.visibility = required(call.param("visibility"), "visibility");
        }

        route.id = store.routes.stream().mapToInt(r -> r.id).max().orElse(0) + 1;
        route.dtCreate = LocalDateTime.now().format(Store.DATE_TIME);
        store.routes.add(route);
        SuggestionEndpoints.routeAdded(server, route);
        JsonObject added = new JsonObject();
        added.addProperty(String.valueOf(route.id), Store.linkHash(route.id));
        JsonObject o = new JsonObject();
        o.add("added", added);
        return o;
    }

    private static JsonObject broadcast(ReplacementServer server, ReplacementServer.Call call) {
        int idUser = server.loggedUser(call).id;
        Integer id = required(call.intParam("idRoute"), "idRoute");
        Store.Route route = server.store.routes.stream().filter(r -> r.id == id && r.idUser == idUser).findFirst()
                .orElseThrow(() -> new ReplacementServer.Refusal("There is no such route of yours"));
        if (route.idCarnet == 0) {
            throw new ReplacementServer.Refusal("The route is not shared in a carnet");
        }
        route.broadcast = true;
        return new JsonObject();
    }

    private static JsonObject address(ReplacementServer.Call call, String prefix) {
        return address(required(call.param(prefix + "[result]"), prefix + "[result]"),
                required(call.param(prefix + "[point]"), prefix + "[point]"));
    }

    /** A place in the app's Address form: "Name, Country" with its "lng lat" point. */
    static JsonObject address(String result, String point) {
        String[] parts = result.split(",\\s*");
        JsonObject o = new JsonObject();
        o.addProperty("display", result);
        o.addProperty("full", result);
        o.add("street", null);
        o.addProperty("city", parts[0]);
        o.addProperty("country", parts.length > 1 ? parts[parts.length - 1] : null);
        o.addProperty("point", point);
        return o;
    }

    private static JsonObject calculatePrice(ReplacementServer.Call call) {
        int distance = required(call.intParam("distance"), "distance");
        int rooms = required(call.intParam("rooms"), "rooms");
        if (rooms < 1) {
            throw new ReplacementServer.Refusal("Offer at least one seat");
        }
        float perSeat = distance / 1000 * PRICE_PER_KM / rooms;
        float suggest = (float) Math.ceil(Math.max(perSeat, 2));
        float max = (float) Math.ceil(Math.max(perSeat * 1.8f, 5));
        JsonObject o = new JsonObject();
        o.addProperty("max", max);
        o.addProperty("suggest", suggest);
        o.add("maxInCurrency", ReplacementServer.currency(max));
        o.add("suggestInCurrency", ReplacementServer.currency(suggest));
        return o;
    }

    private static <T> T required(T value, String name) {
        if (value == null || value.toString().trim().isEmpty()) {
            throw new ReplacementServer.Refusal("Missing " + name);
        }
        return value;
    }
}
