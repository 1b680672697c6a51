/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the rating endpoints
 * (RatingApi) and a user's comments (UserApi). Each side of an accepted reservation whose trip is
 * past may rate the other once, with the key that the ratings to give and the pushes carry; the
 * rated user is told by a push (notification/rating/received). The ratings to give are computed
 * from such reservations that the user has not rated yet.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

final class RatingEndpoints {

    private RatingEndpoints() {
    }

    static void register(ReplacementServer server) {
        Store store = server.store;
        server.endpoint("/api/rest/v2/rating/getRatings", call -> {
            Store.User user = server.loggedUser(call);
            String type = String.valueOf(call.param("type"));
            if (!List.of("TO_GIVE", "GIVEN", "RECEIVED", "ALL").contains(type)) {
                throw new ReplacementServer.Refusal("Unknown type: " + type);
            }
            JsonArray ratings = new JsonArray();
            if (type.equals("TO_GIVE") || type.equals("ALL")) {
                toGive(store, user.id).forEach(r -> ratings.add(toGive(store, r, user.id)));
            }
            store.ratings.stream()
                    .filter(r -> (r.idUserFrom == user.id && !type.equals("RECEIVED") || r.idUserTo == user.id && !type.equals("GIVEN"))
                            && !type.equals("TO_GIVE"))
                    .forEach(r -> ratings.add(toJson(store, r)));
            JsonObject o = new JsonObject();
            o.add("ratings", ratings);
            return o;
        });
        server.endpoint("/api/rest/v2/rating/getRating", call -> {
            Store.User user = server.loggedUser(call);
            Store.Reservation reservation = reservation(store, user, call);
            JsonObject o = new JsonObject();
            o.add("rating", toGive(store, reservation, user.id));
            return o;
        });
        server.endpoint("/api/rest/v2/rating/giveRating", call -> {
            Store.User user = server.loggedUser(call);
            Store.Reservation reservation = reservation(store, user, call);
            Integer rate = call.intParam("rate");
            if (rate == null || rate < 1 || rate > 5) {
                throw new ReplacementServer.Refusal("Give from 1 to 5 stars");
            }
            Store.Rating rating = new Store.Rating();
            rating.id = store.ratings.size() + 1;
            rating.idReservation = reservation.id;
            rating.idUserFrom = user.id;
            rating.idUserTo = user.id == reservation.idDriver ? reservation.idPassenger : reservation.idDriver;
            rating.sender = user.id == reservation.idDriver ? "driver" : "passenger";
            rating.rate = rate;
            rating.comment = ReplacementServer.isBlank(call.param("comment")) ? null : call.param("comment").trim();
            rating.dtCreate = LocalDateTime.now().format(Store.DATE_TIME);
            store.ratings.add(rating);
            JsonObject push = new JsonObject();
            push.add("notification", ReservationEndpoints.notification("Nowa ocena",
                    user.display() + " ocenia przejazd z tobą: " + "★".repeat(rate)));
            server.push(rating.idUserTo, "notification/rating/received", push, false);
            JsonObject o = new JsonObject();
            o.add("rating", toJson(store, rating));
            return o;
        });
        server.endpoint("/api/rest/v2/user/comments", call -> {
            server.loggedUser(call);
            Integer idUser = call.intParam("idUser");
            JsonArray comments = new JsonArray();
            store.ratings.stream().filter(r -> idUser != null && r.idUserTo == idUser).forEach(r -> comments.add(toJson(store, r)));
            JsonObject o = new JsonObject();
            o.add("comments", comments);
            return o;
        });
    }

    /** The key with which the user rates the reservation. */
    static String key(int idReservation, int idUser) {
        return Store.md5("rating|" + idReservation + "|" + idUser);
    }

    /** The end of the reservation's last trip that is past, or null: only accepted reservations have trips. */
    static LocalDateTime pastTrip(Store store, Store.Reservation r) {
        if (!"accepted".equals(r.status)) {
            return null;
        }
        Store.Route route = SearchEndpoints.route(store, r.idRoute);
        LocalDateTime now = LocalDateTime.now();
        LocalDate first = r.date != null ? LocalDate.parse(r.date)
                : r.dateFrom != null ? LocalDate.parse(r.dateFrom) : LocalDateTime.parse(r.dtCreate, Store.DATE_TIME).toLocalDate();
        LocalDateTime last = null;
        for (LocalDate day = first; !day.isAfter(now.toLocalDate()); day = day.plusDays(1)) {
            LocalDateTime end = route.tripOn(day)[1];
            if (r.isOn(day) && route.runsOn(day) && end.isBefore(now)) {
                last = end;
            }
        }
        return last;
    }

    /** The user's reservations whose trip is past and that the user has not rated yet. */
    private static List<Store.Reservation> toGive(Store store, int idUser) {
        return store.reservations.stream()
                .filter(r -> (r.idDriver == idUser || r.idPassenger == idUser) && pastTrip(store, r) != null)
                .filter(r -> store.ratings.stream().noneMatch(g -> g.idReservation == r.id && g.idUserFrom == idUser))
                .collect(Collectors.toList());
    }

    /** The reservation that the call's id and key name, if the user may rate it now. */
    private static Store.Reservation reservation(Store store, Store.User user, ReplacementServer.Call call) {
        if (!"RESERVATION".equals(call.param("context"))) {
            throw new ReplacementServer.Refusal("Unknown context: " + call.param("context"));
        }
        Store.Reservation r = ReservationEndpoints.reservation(store, call.intParam("id"), user);
        if (!key(r.id, user.id).equals(call.param("key"))) {
            throw new ReplacementServer.Refusal("This rating key is not valid");
        }
        if (pastTrip(store, r) == null) {
            throw new ReplacementServer.Refusal("You can rate a ride once it has taken place");
        }
        if (store.ratings.stream().anyMatch(g -> g.idReservation == r.id && g.idUserFrom == user.id)) {
            throw new ReplacementServer.Refusal("You have already rated this ride");
        }
        return r;
    }

    /** A rating the user has yet to give for the reservation, dated at its trip's end. */
    private static JsonObject toGive(Store store, Store.Reservation r, int idUser) {
        Store.Rating rating = new Store.Rating();
        rating.idReservation = r.id;
        rating.idUserFrom = idUser;
        rating.idUserTo = idUser == r.idDriver ? r.idPassenger : r.idDriver;
        rating.sender = idUser == r.idDriver ? "driver" : "passenger";
        rating.dtCreate = pastTrip(store, r).format(Store.DATE_TIME);
        JsonObject o = toJson(store, rating);
        o.add("id", null);
        o.addProperty("status", "new");
        return o;
    }

    /** The Rating form (also a user's Comment). */
    private static JsonObject toJson(Store store, Store.Rating rating) {
        Store.Reservation r = store.reservations.stream().filter(x -> x.id == rating.idReservation).findFirst().orElseThrow();
        long time = LocalDateTime.parse(rating.dtCreate, Store.DATE_TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
        JsonObject o = new JsonObject();
        o.addProperty("id", rating.id);
        o.addProperty("key", key(r.id, rating.idUserFrom));
        o.add("userFrom", store.user(rating.idUserFrom).brief());
        o.add("userTo", store.user(rating.idUserTo).brief());
        o.addProperty("sender", rating.sender);
        o.addProperty("rate", rating.rate);
        o.addProperty("comment", rating.comment);
        o.addProperty("status", "active");
        o.addProperty("dtCreate", rating.dtCreate);
        o.addProperty("timeCreated", time);
        o.addProperty("timeCreatedString", Store.formatTime(time));
        o.add("reservation", ReservationEndpoints.toJson(store, r, rating.idUserFrom));
        return o;
    }
}
