/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the older SDK's API
 * (OtoApiUrl: /api/{module}/{method}, values in a form body), answered in XML, the envelope
 * (apiRequest with status and errors) beside the payload under a root element, as the SDK's
 * OtoXmlApiClient parses it. A navigation app's user (vendor and its own user id) is joined to an
 * account by a login, a registration or the app's activation of ride tracking; user/load then opens
 * the SDK's session of that account. A route the SDK registers is stored as the account's ride of
 * today, which passengers book as any other; each booking is published to the driver's SDK topic
 * (otodojazd/sdk/{idUser}/reservation), the driver's answer goes through the reservations' own
 * manage. A newer route of the driver ends the older one and brings back its accepted bookings to
 * be added to the new way. The tracked position is kept with the driver's navigation user.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class SdkEndpoints {

    private static final String TOPIC = "otodojazd/sdk/%d/reservation";
    /** How long a driver has to answer a booking, in seconds. */
    private static final int ANSWER_TIME = 600;

    /**
     * A navigation app's user joined to an account (idUser 0: not yet), its SDK settings, the SDK
     * route it registered last and the last position tracked on it ("lng lat").
     */
    static class NavUser {
        String navIdVendor;
        String navIdUser;
        int idUser;
        boolean active;
        boolean rtrEnabled = true;
        int rooms = 3;
        int fuelConsumption = 8;
        int options;
        Integer idRoute;
        String position;
    }

    private SdkEndpoints() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store;
        sdk(server, "/api/sdk", call -> boot(server, call));
        sdk(server, "/api/user/load", call -> {
            NavUser nav = navUser(store, call);
            JsonObject o = new JsonObject();
            Store.User user = store.user(nav.idUser);
            if (user != null) {
                server.bind(call, user.id);
                o.addProperty("idUser", user.id);
                o.addProperty("name", user.name);
                o.addProperty("surname", user.surname);
                o.addProperty("email", user.email);
                o.addProperty("phonePrefix", user.prePhone);
                o.addProperty("phone", user.phone);
                o.addProperty("idRoute", nav.idRoute);
            }
            o.addProperty("active", nav.active ? 1 : 0);
            return o;
        });
        sdk(server, "/api/user/login", call -> {
            Store.User user = store.userByLogin(String.valueOf(call.param("login")).trim());
            if (user == null || call.param("password") == null || !call.param("password").equalsIgnoreCase(user.passwordSha1)) {
                throw new ReplacementServer.Refusal("Wrong login or password");
            }
            return join(server, call, user);
        });
        sdk(server, "/api/user/register", call -> register(server, call));
        sdk(server, "/api/user/activate", call -> {
            NavUser nav = navUser(store, call);
            if (nav.idUser == 0) {
                throw new ReplacementServer.Refusal("Log in or register first");
            }
            nav.active = true;
            return new JsonObject();
        });
        sdk(server, "/api/user/activateRTR", call -> {
            Store.User user = store.user(call.intParam("idUser") != null ? call.intParam("idUser") : 0);
            if (user == null) {
                throw new ReplacementServer.Refusal("Unknown user");
            }
            return join(server, call, user);
        });
        sdk(server, "/api/user/change", call -> {
            Store.User user = server.loggedUser(call);
            user.name = call.param("name") != null ? call.param("name") : user.name;
            user.surname = call.param("surname") != null ? call.param("surname") : user.surname;
            user.prePhone = call.param("prePhone") != null ? call.param("prePhone") : user.prePhone;
            user.phone = call.param("phone") != null ? call.param("phone") : user.phone;
            user.phoneVerified = "true".equals(call.param("isPhoneValidated"));
            return new JsonObject();
        });
        sdk(server, "/api/settings/set", call -> {
            NavUser nav = store.navUsers.stream().filter(n -> n.navIdUser.equals(call.param("idNavUser")))
                    .findFirst().orElseThrow(() -> new ReplacementServer.Refusal("Unknown user"));
            nav.rtrEnabled = Boolean.parseBoolean(call.param("isRtrEnabled"));
            nav.rooms = call.intParam("rooms");
            nav.fuelConsumption = call.intParam("fuelConsumption");
            nav.options = call.intParam("options");
            return new JsonObject();
        });
        sdk(server, "/api/route/register", call -> route(server, call));
        sdk(server, "/api/route/track", call -> {
            Store.User user = server.loggedUser(call);
            NavUser nav = store.navUsers.stream().filter(n -> n.idUser == user.id && n.idRoute != null
                    && n.idRoute.equals(call.intParam("idRoute"))).findFirst()
                    .orElseThrow(() -> new ReplacementServer.Refusal("No such route"));
            nav.position = call.param("position");
            JsonObject o = new JsonObject();
            o.addProperty("keepTracking", "active".equals(SearchEndpoints.route(store, nav.idRoute).status) ? 1 : 0);
            return o;
        });
        sdk(server, "/api/reservation/accept", call -> answer(server, call, "accept"));
        sdk(server, "/api/reservation/decline", call -> answer(server, call, "decline"));
        sdk(server, "/api/reservation/cancel", call -> answer(server, call, "cancel"));
    }

    /** The SDK's boot: where its API and the MQTT broker are. */
    private static JsonObject boot(ReplacementServer server, ReplacementServer.Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        o.addProperty("serverTime", System.currentTimeMillis() / 1000);
        o.addProperty("mqttBrokerHost", server.mqttBrokerHost);
        o.addProperty("mqttBrokerPort", server.mqttBrokerPort);
        o.addProperty("sdkUrl", call.baseUrl);
        o.addProperty("sdkStatus", "ok");
        return o;
    }

    /** The navigation user the call names, added (joined to no account) when new. */
    private static NavUser navUser(Store store, ReplacementServer.Call call) {
        String vendor = call.param("idNavVendor");
        String id = call.param("idNavUser");
        if (ReplacementServer.isBlank(vendor) || ReplacementServer.isBlank(id)) {
            throw new ReplacementServer.Refusal("idNavVendor and idNavUser are required");
        }
        return store.navUsers.stream().filter(n -> n.navIdVendor.equals(vendor) && n.navIdUser.equals(id)).findFirst()
                .orElseGet(() -> {
                    NavUser n = new NavUser();
                    n.navIdVendor = vendor;
                    n.navIdUser = id;
                    store.navUsers.add(n);
                    return n;
                });
    }

    /** Joins the call's navigation user to the account and opens the session of it. */
    private static JsonObject join(ReplacementServer server, ReplacementServer.Call call, Store.User user) {
        NavUser nav = navUser(server.store, call);
        nav.idUser = user.id;
        nav.active = true;
        server.bind(call, user.id);
        JsonObject o = new JsonObject();
        o.addProperty("idUser", user.id);
        return o;
    }

    /**
     * A new account from the SDK's form, joined to the navigation user. An e-mail that has an
     * account asks the user to log in to it (authorize).
     */
    private static JsonObject register(ReplacementServer server, ReplacementServer.Call call) {
        Store store = server.store;
        String name = call.param("name");
        String surname = call.param("surname");
        String email = call.param("email");
        if (!"1".equals(call.param("terms"))) {
            throw new ReplacementServer.Refusal("Accept the terms to join");
        }
        if (ReplacementServer.isBlank(name) || ReplacementServer.isBlank(surname) || ReplacementServer.isBlank(email)) {
            throw new ReplacementServer.Refusal("Name, surname and e-mail are required");
        }
        if (store.userByLogin(email.trim()) != null) {
            JsonObject request = new JsonObject();
            request.addProperty("status", "authorize");
            JsonObject o = new JsonObject();
            o.add("apiRequest", request);
            return o;
        }
        Store.User user = store.addUser(name.trim(), surname.trim(), email.trim(), UUID.randomUUID().toString(), 0);
        user.prePhone = call.param("prePhone");
        user.phone = call.param("phone");
        user.phoneVerified = "true".equals(call.param("isPhoneValidated"));
        user.emailVerified = "true".equals(call.param("isEmailValidated"));
        return join(server, call, user);
    }

    /**
     * Stores the SDK's route as the account's ride of today, leaving now, and ends the route the
     * driver tracked before; the accepted bookings of that one come back to be added to this one.
     */
    private static JsonObject route(ReplacementServer server, ReplacementServer.Call call) {
        Store store = server.store;
        Store.User user = server.loggedUser(call);
        NavUser nav = store.navUsers.stream().filter(n -> n.idUser == user.id).findFirst()
                .orElseThrow(() -> new ReplacementServer.Refusal("Navigation user unknown"));
        List<String> points = decode(call.param("plineEnc"));
        if (points.size() < 2) {
            throw new ReplacementServer.Refusal("The route has no way");
        }
        Store.Route route = new Store.Route();
        route.idUser = user.id;
        route.type = "vehicle";
        route.addressFrom = RouteEndpoints.address(call.param("from"), call.param("fromPt"));
        route.addressTo = RouteEndpoints.address(call.param("to"), call.param("toPt"));
        route.polyline = String.join(",", points);
        route.distance = call.intParam("distance");
        route.duration = call.intParam("duration");
        route.dateType = "set";
        route.date = LocalDate.now().toString();
        route.tStart = LocalTime.now().withNano(0).toString();
        route.seats = call.intParam("rooms");
        route.dtCreate = LocalDateTime.now().format(Store.DATE_TIME);
        route.id = store.routes.stream().mapToInt(r -> r.id).max().orElse(0) + 1;
        store.routes.add(route);

        JsonObject o = new JsonObject();
        JsonArray pending = new JsonArray();
        if (nav.idRoute != null) {
            SearchEndpoints.route(store, nav.idRoute).status = "ended";
            Integer before = nav.idRoute;
            store.reservations.stream().filter(r -> r.idRoute == before && "accepted".equals(r.status))
                    .forEach(r -> pending.add(reservation(server, r)));
        }
        nav.idRoute = route.id;
        o.addProperty("idRoute", route.id);
        o.addProperty("idRouteGis", route.id);
        o.add("item", pending);
        return o;
    }

    /**
     * The driver's answer: accept, decline or cancel a booking waiting on the tracked route, as
     * manage does; accept of a booking accepted on an ended route adds it to the tracked one.
     */
    private static JsonObject answer(ReplacementServer server, ReplacementServer.Call call, String act) {
        Store store = server.store;
        Store.User user = server.loggedUser(call);
        Store.Reservation r = ReservationEndpoints.reservation(store, call.intParam("idReservation"), user);
        NavUser nav = store.navUsers.stream().filter(n -> n.idUser == user.id).findFirst().orElse(null);
        if (act.equals("accept") && "accepted".equals(r.status) && nav != null && nav.idRoute != null
                && r.idRoute != nav.idRoute && "ended".equals(SearchEndpoints.route(store, r.idRoute).status)) {
            r.idRoute = nav.idRoute;
            r.date = LocalDate.now().toString();
        } else {
            call.params.put("act", List.of(act));
            ReservationEndpoints.manage(server, call);
        }
        JsonObject o = new JsonObject();
        o.addProperty("idReservation", r.id);
        return o;
    }

    /** Publishes a booking of an SDK route to its driver's SDK topic. */
    static void reserved(ReplacementServer server, Store.Reservation r) {
        boolean tracked = server.store.navUsers.stream()
                .anyMatch(n -> n.idUser == r.idDriver && n.idRoute != null && n.idRoute == r.idRoute);
        if (tracked) {
            JsonObject message = reservation(server, r);
            message.addProperty("status", r.status);
            message.addProperty("expirationTime", System.currentTimeMillis() / 1000 + ANSWER_TIME);
            server.publish(String.format(TOPIC, r.idDriver), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + element("reservation", message));
        }
    }

    /** A booking in the SDK's form (ReservationResponse): its passenger and part of the way. */
    private static JsonObject reservation(ReplacementServer server, Store.Reservation r) {
        Store.User passenger = server.store.user(r.idPassenger);
        Store.Route route = SearchEndpoints.route(server.store, r.idRoute);
        JsonObject rating = new JsonObject();
        rating.addProperty("avgRating", 0);
        rating.addProperty("noRatings", 0);
        JsonObject p = new JsonObject();
        p.addProperty("idUser", passenger.id);
        p.addProperty("name", passenger.name);
        p.addProperty("surname", passenger.surname);
        p.addProperty("shortName", passenger.display());
        p.addProperty("age", passenger.yBorn != null ? LocalDate.now().getYear() - passenger.yBorn : 0);
        p.addProperty("email", passenger.email);
        p.addProperty("phone", passenger.phone);
        p.addProperty("prePhone", passenger.prePhone);
        p.addProperty("phoneVerified", passenger.phoneVerified ? 1 : 0);
        p.add("rating", rating);
        // users have no pictures here: the picture of none, on the API host as the app's vehicle one
        p.addProperty("pictureUrl", server.getBaseUrl() + "/media/user-no-photo.png");
        SearchEndpoints.Way way = new SearchEndpoints.Way(route);
        double from = way.locate(r.addressFrom)[0];
        double to = way.locate(r.addressTo)[0];
        JsonObject partial = new JsonObject();
        partial.add("from", partialAddress(r.addressFrom, way.length() == 0 ? 0 : from / way.length()));
        partial.add("to", partialAddress(r.addressTo, way.length() == 0 ? 1 : to / way.length()));
        partial.addProperty("distance", Math.round(to - from));
        partial.addProperty("duration", Math.round((to - from) / Math.max(1, way.length()) * route.duration));
        partial.addProperty("price", r.price);
        partial.addProperty("currency", "PLN");
        partial.addProperty("detour", 0);
        partial.addProperty("isEntire", from == 0 && to == way.length() ? 1 : 0);
        JsonObject o = new JsonObject();
        o.addProperty("idReservation", r.id);
        o.addProperty("reservationNo", String.format("R%06d", r.id));
        o.addProperty("description", r.description);
        o.addProperty("rooms", r.rooms);
        o.add("passenger", p);
        o.add("partial", partial);
        return o;
    }

    private static JsonObject partialAddress(JsonObject address, double position) {
        String[] point = address.get("point").getAsString().trim().split("\\s+");
        JsonObject pt = new JsonObject();
        pt.addProperty("lon", Double.parseDouble(point[0]));
        pt.addProperty("lat", Double.parseDouble(point[1]));
        JsonObject a = new JsonObject();
        a.add("street", address.get("street"));
        a.add("city", address.get("city"));
        a.add("country", address.get("country"));
        a.add("locationName", address.get("full"));
        a.add("point", address.get("point"));
        JsonObject o = new JsonObject();
        o.add("point", pt);
        o.addProperty("position", position);
        o.add("address", a);
        return o;
    }

    /** The points ("lng lat") of a path in Google's encoded polyline format. */
    private static List<String> decode(String encoded) {
        List<String> points = new ArrayList<>();
        int index = 0;
        long lat = 0;
        long lng = 0;
        while (encoded != null && index < encoded.length()) {
            long[] value = new long[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                long result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += value[0];
            lng += value[1];
            points.add(String.format(Locale.US, "%.5f %.5f", lng / 1e5, lat / 1e5));
        }
        return points;
    }

    private static void sdk(ReplacementServer server, String path, ReplacementServer.Endpoint endpoint) {
        server.endpoint(path, endpoint);
        server.olderPaths.add(path);
        server.xmlPaths.add(path);
    }

    /** An answer in XML under a root element: objects as elements, arrays as repeated ones, nulls left out. */
    static String xml(JsonObject body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + element("response", body);
    }

    private static String element(String name, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            // the envelope's "errors$error" list is the errors element with one error element each
            value.getAsJsonArray().forEach(e -> sb.append(element(name.endsWith("$error") ? "error" : name, e)));
            return name.endsWith("$error") ? "<errors>" + sb + "</errors>" : sb.toString();
        }
        StringBuilder sb = new StringBuilder("<").append(name).append('>');
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                sb.append(element(e.getKey(), e.getValue()));
            }
        } else {
            sb.append(value.getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        return sb.append("</").append(name).append('>').toString();
    }
}
