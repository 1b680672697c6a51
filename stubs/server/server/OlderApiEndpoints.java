/*
 * Part of the replacement server (a stand-in for the app's backend): the older API that the older
 * screens' client (OtoApiUrl: /api/{module}/{method}, values in the query or a form body) calls,
 * answered from the same stored users, routes, reservations, conversations and ratings as the
 * current API, in the envelope that OtoJsonApiClient parses. A refusal is a failed request (HTTP 200
 * with the server's message), as that client reads it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;

final class OlderApiEndpoints {

    private static final Random RANDOM = new Random();
    private static final DateTimeFormatter OTO_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter OTO_DATE_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

    private OlderApiEndpoints() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store;
        older(server, "profile", "isEmailRegistered", call -> result(server.isUnique(call, u -> u.email, call.param("email"))));
        older(server, "profile", "isLoginAvailable", call -> result(server.isUnique(call, u -> u.login, call.param("login"))));
        older(server, "profile", "isPhoneRegistered", call -> result(server.isUnique(call, u -> u.prePhone + " " + u.phone,
                call.param("prePhone") + " " + call.param("phone"))));
        older(server, "account", "register", call -> register(store, call));
        older(server, "account", "smsVerifySend", call -> {
            user(store, call).smsCode = String.format("%03d", RANDOM.nextInt(1000));
            return new JsonObject();
        });
        older(server, "account", "smsVerifyCode", call -> {
            Store.User user = user(store, call);
            boolean valid = user.smsCode != null && user.smsCode.equals(call.param("code"));
            if (valid) {
                user.phoneVerified = true;
                user.smsCode = null;
            }
            return result(valid);
        });

        older(server, "reservations", "subscribe", call -> {
            Store.Route route = route(store, call.intParam("idRoute"));
            int idUser = server.loggedUser(call).id;
            if (store.subscriptions.stream().noneMatch(s -> s.idUser == idUser && s.idRoute == route.id)) {
                Store.Subscription subscription = new Store.Subscription();
                subscription.idUser = idUser;
                subscription.idRoute = route.id;
                store.subscriptions.add(subscription);
            }
            return status("active");
        });
        older(server, "reservations", "unsubscribe", call -> {
            int idUser = server.loggedUser(call).id;
            Integer idRoute = call.intParam("idRoute");
            store.subscriptions.removeIf(s -> s.idUser == idUser && idRoute != null && s.idRoute == idRoute);
            return status("deleted");
        });
        older(server, "monitor", "getMonitoredOffers", call -> {
            int idUser = server.loggedUser(call).id;
            JsonArray offers = new JsonArray();
            page(store.subscriptions.stream().filter(s -> s.idUser == idUser)
                    .map(s -> store.routes.stream().filter(r -> r.id == s.idRoute).findFirst().orElse(null))
                    .filter(r -> r != null && r.nextTrip(LocalDateTime.now()) != null)
                    .collect(Collectors.toList()), call)
                    .forEach(r -> offers.add(offer(store, r)));
            JsonObject o = new JsonObject();
            o.add("offers", offers);
            return o;
        });
        older(server, "monitor", "getMatchedRoutes", call -> {
            Store.User user = server.loggedUser(call);
            List<Store.Route> own = store.routes.stream().filter(r -> r.idUser == user.id).collect(Collectors.toList());
            JsonArray routes = new JsonArray();
            page(store.routes.stream()
                    .filter(r -> r.idUser != user.id && r.nextTrip(LocalDateTime.now()) != null)
                    .filter(r -> own.stream().anyMatch(o -> city(o.addressFrom).equalsIgnoreCase(city(r.addressFrom))
                            && city(o.addressTo).equalsIgnoreCase(city(r.addressTo))))
                    .collect(Collectors.toList()), call)
                    .forEach(r -> {
                        JsonObject m = offer(store, r);
                        m.add("spots", spots(r));
                        m.addProperty("idRouteMatch", r.id);
                        m.addProperty("isRead", user.readMatches.contains(r.id));
                        m.addProperty("matchType", "route");
                        routes.add(m);
                    });
            JsonObject o = new JsonObject();
            o.add("routes", routes);
            return o;
        });
        older(server, "rating", "getComments", call -> {
            int idUser = server.loggedUser(call).id;
            return ratings(store.ratings.stream().filter(r -> r.idUserFrom == idUser || r.idUserTo == idUser)
                    .sorted((a, b) -> b.dtCreate.compareTo(a.dtCreate))
                    .map(r -> rating(store, r)).collect(Collectors.toList()));
        });
        older(server, "rating", "getToExposeComments", call -> {
            int idUser = server.loggedUser(call).id;
            return ratings(store.reservations.stream().filter(r -> "accepted".equals(r.status))
                    .filter(r -> r.idDriver == idUser || r.idPassenger == idUser)
                    .filter(r -> ratingBy(store, r, idUser) == null)
                    .map(r -> rating(store, toGive(r, idUser))).collect(Collectors.toList()));
        });
        older(server, "rating", "getToExposeCommentByReservation", call -> {
            int idUser = server.loggedUser(call).id;
            Store.Reservation reservation = ratedReservation(store, call, idUser);
            Store.Rating given = ratingBy(store, reservation, idUser);
            JsonObject o = new JsonObject();
            o.add("rating", rating(store, given != null ? given : toGive(reservation, idUser)));
            return o;
        });
        older(server, "rating", "submitCommentByReservation", call -> {
            int idUser = server.loggedUser(call).id;
            Store.Reservation reservation = ratedReservation(store, call, idUser);
            if (ratingBy(store, reservation, idUser) != null) {
                throw new ReplacementServer.Refusal("You have already rated this trip");
            }
            Store.Rating rating = toGive(reservation, idUser);
            rating.rate = call.intParam("rating") != null ? call.intParam("rating") : 0;
            if (rating.rate < 1 || rating.rate > 5) {
                throw new ReplacementServer.Refusal("Choose a rating from 1 to 5");
            }
            rating.comment = call.param("comment");
            rating.dtCreate = LocalDateTime.now().format(Store.DATE_TIME);
            rating.id = store.ratings.stream().mapToInt(r -> r.id).max().orElse(0) + 1;
            store.ratings.add(rating);
            JsonObject o = new JsonObject();
            o.add("rating", rating(store, rating));
            return o;
        });
        older(server, "monitor", "markMatchedAsRead", call -> {
            Store.User user = server.loggedUser(call);
            Arrays.stream(call.param("matches").split(",")).map(Integer::valueOf)
                    .filter(id -> !user.readMatches.contains(id)).forEach(user.readMatches::add);
            return new JsonObject();
        });
    }

    private static JsonObject ratings(List<JsonObject> ratings) {
        JsonArray list = new JsonArray();
        ratings.forEach(list::add);
        JsonObject o = new JsonObject();
        o.add("ratings", list);
        return o;
    }

    /** The accepted reservation that the call names, the user being one of its sides. */
    private static Store.Reservation ratedReservation(Store store, ReplacementServer.Call call, int idUser) {
        Integer id = call.intParam("idReservation");
        return store.reservations.stream()
                .filter(r -> id != null && r.id == id && (r.idDriver == idUser || r.idPassenger == idUser))
                .filter(r -> "accepted".equals(r.status)).findFirst()
                .orElseThrow(() -> new ReplacementServer.Refusal("There is no trip to rate"));
    }

    private static Store.Rating ratingBy(Store store, Store.Reservation reservation, int idUser) {
        return store.ratings.stream().filter(r -> r.idReservation == reservation.id && r.idUserFrom == idUser)
                .findFirst().orElse(null);
    }

    /** The user's rating of the other side of the reservation, not given yet. */
    private static Store.Rating toGive(Store.Reservation reservation, int idUser) {
        Store.Rating rating = new Store.Rating();
        rating.idReservation = reservation.id;
        rating.idUserFrom = idUser;
        rating.idUserTo = idUser == reservation.idDriver ? reservation.idPassenger : reservation.idDriver;
        rating.sender = idUser == reservation.idDriver ? "driver" : "passenger";
        rating.status = "new";
        rating.comment = "";
        rating.dtCreate = reservation.date != null ? reservation.date + " 00:00:00" : reservation.dtCreate;
        return rating;
    }

    /** A rating in the older form (model/rating/api/Rating), with its reservation's part of the way. */
    private static JsonObject rating(Store store, Store.Rating r) {
        Store.Reservation reservation = store.reservations.stream().filter(x -> x.id == r.idReservation).findFirst().get();
        JsonObject o = new JsonObject();
        o.addProperty("rating", r.rate);
        o.addProperty("comment", r.comment);
        o.addProperty("dtCreate", r.dtCreate);
        o.addProperty("idRoute", reservation.idRoute);
        o.addProperty("idReservation", r.idReservation);
        o.add("addressFrom", address(reservation.addressFrom));
        o.add("addressTo", address(reservation.addressTo));
        o.add("userFrom", ratingUser(store.user(r.idUserFrom)));
        o.add("userTo", ratingUser(store.user(r.idUserTo)));
        o.addProperty("sender", r.sender);
        return o;
    }

    private static JsonObject ratingUser(Store.User u) {
        JsonObject o = new JsonObject();
        o.add("photoUrl", null);
        o.addProperty("shortName", u.display());
        o.addProperty("idUser", u.id);
        return o;
    }

    /** The older API pages with offset and numRows. */
    private static <T> List<T> page(List<T> list, ReplacementServer.Call call) {
        int offset = call.intParam("offset") != null ? Math.min(call.intParam("offset"), list.size()) : 0;
        int rows = call.intParam("numRows") != null ? call.intParam("numRows") : list.size();
        return list.subList(offset, Math.min(list.size(), offset + rows));
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static Store.Route route(Store store, Integer idRoute) {
        return store.routes.stream().filter(r -> idRoute != null && r.id == idRoute).findFirst()
                .orElseThrow(() -> new ReplacementServer.Refusal("No such route"));
    }

    private static String city(JsonObject address) {
        return address.get("city").isJsonNull() ? address.get("full").getAsString() : address.get("city").getAsString();
    }

    /** A stored address in the older Address form, whose missing parts are empty texts. */
    private static JsonObject address(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("idAddress", 0);
        o.add("point", a.get("point"));
        o.addProperty("street", text(a, "street"));
        o.addProperty("city", text(a, "city"));
        o.addProperty("postCode", "");
        o.addProperty("idCountry", 0);
        o.addProperty("country", text(a, "country"));
        o.add("queryAddress", a.get("full"));
        o.add("resultAddress", a.get("full"));
        return o;
    }

    private static String text(JsonObject o, String name) {
        return o.get(name) == null || o.get(name).isJsonNull() ? "" : o.get(name).getAsString();
    }

    /** A stored user in the older short form (UpcomingTrips.User). */
    private static JsonObject user(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("idUser", u.id);
        o.addProperty("name", u.name);
        o.addProperty("surname", u.surname);
        o.addProperty("display", u.display());
        o.add("pictureUrl", null);
        return o;
    }

    /** A stored route as an offer of its next trip (MonitorOffers.MonitorOffer). */
    private static JsonObject offer(Store store, Store.Route r) {
        LocalDateTime[] trip = r.nextTrip(LocalDateTime.now());
        JsonObject price = new JsonObject();
        price.addProperty("price", r.price);
        price.addProperty("fullPrice", r.price);
        price.addProperty("currency", "PLN");
        price.addProperty("isFree", r.price == 0);
        price.addProperty("isNegotiable", r.priceNegotiable);
        price.addProperty("asText", String.format(new Locale("pl", "PL"), "%.2f zł", r.price));
        JsonObject o = new JsonObject();
        o.addProperty("idRoute", r.id);
        o.addProperty("type", r.type);
        o.add("addressFrom", address(r.addressFrom));
        o.add("addressTo", address(r.addressTo));
        o.addProperty("date", trip[0].format(OTO_DATE));
        o.addProperty("tStart", trip[0].toLocalTime().toString());
        o.add("price", price);
        o.addProperty("friendlyTerm", trip[0].format(OTO_DATE));
        o.addProperty("dtActiveTo", trip[1].format(OTO_DATE_TIME));
        o.add("user", user(store.user(r.idUser)));
        o.addProperty("days", "periodic".equals(r.dateType) ? r.days : null);
        o.addProperty("rooms", r.seats);
        return o;
    }

    /** The start and end of the route's next trip as the older search spots. */
    private static JsonArray spots(Store.Route r) {
        LocalDateTime[] trip = r.nextTrip(LocalDateTime.now());
        JsonArray spots = new JsonArray();
        for (int i = 0; i < 2; i++) {
            JsonObject spot = new JsonObject();
            spot.addProperty("type", i == 0 ? "route-start from" : "route-end to");
            spot.addProperty("timeAtPoint", trip[i].toLocalTime().toString());
            spot.add("address", address(i == 0 ? r.addressFrom : r.addressTo));
            spots.add(spot);
        }
        return spots;
    }

    private static void older(ReplacementServer server, String module, String method, ReplacementServer.Endpoint endpoint) {
        String path = "/api/" + module + "/" + method;
        server.endpoint(path, endpoint);
        server.olderPaths.add(path);
    }

    private static JsonObject result(boolean result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return o;
    }

    /** The user the call names by idUser. */
    private static Store.User user(Store store, ReplacementServer.Call call) {
        Integer id = call.intParam("idUser");
        Store.User user = id != null ? store.user(id) : null;
        if (user == null) {
            throw new ReplacementServer.Refusal("Unknown user");
        }
        return user;
    }

    /**
     * Registers a user: active at once when the phone was verified on the device, else new until
     * the code of a text message confirms it.
     */
    private static JsonObject register(Store store, ReplacementServer.Call call) {
        String name = call.param("name");
        String surname = call.param("surname");
        String email = call.param("email");
        String password = call.param("password");
        if (ReplacementServer.isBlank(name) || ReplacementServer.isBlank(surname) || ReplacementServer.isBlank(email)
                || ReplacementServer.isBlank(password)) {
            throw new ReplacementServer.Refusal("Name, surname, e-mail and password are required");
        }
        if (store.userByLogin(email.trim()) != null) {
            throw new ReplacementServer.Refusal("This e-mail address is already registered");
        }
        Store.User user = store.addUser(name.trim(), surname.trim(), email.trim(), password, 0);
        user.prePhone = call.param("prePhone");
        user.phone = call.param("phone");
        user.phoneVerified = "1".equals(call.param("phoneVerified"));
        // the upcoming trips are a carnet's: the app shows them only with a carnet
        user.features.remove("upcomingTrips");
        JsonObject o = new JsonObject();
        o.addProperty("status", user.phoneVerified ? "active" : "new");
        o.addProperty("idUser", user.id);
        return o;
    }
}
