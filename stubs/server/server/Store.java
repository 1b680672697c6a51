/*
 * Replacement server (a stand-in for the app's backend and Google's web APIs, which cannot be had):
 * the store. Holds the backend's entities in memory (boot settings, carnets, users, notifications,
 * conversations, routes, reservations, the vehicle makes and colours offered, uploaded files, promo
 * codes, wallets and their transactions, ratings), seeded at start from seed.json, and builds their
 * JSON forms as the app's rest/model classes read them ("lng lat" points, yyyy-MM-dd dates, HH:mm:ss
 * times, unix seconds).
 * Callers hold the store's lock while they use it.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

final class Store {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Boot values that are data, not knobs: OAuth consumer, topic prefix, support contacts. */
    static class Boot {
        String consumerKey;
        String consumerSecret;
        String mqttTopicPrefix;
        JsonObject support;
        List<String> defaultFeatures;
    }

    static class Carnet {
        int id;
        String type;
        String name;
        String nameGenitive;
        String iconUrl;
        String logoUrl;
        String loginMode;
        String loginUrl;
        String ref;
        Integer priority;
        List<JsonObject> offices = new ArrayList<>();
        List<Integer> partners = new ArrayList<>();
        List<String> domains = new ArrayList<>();
        /** What the carnet pays its members per trip: a passenger's reimbursement, a driver's bonus per rider; and the service fee a passenger pays per trip. */
        float passengerReimbursement;
        float driverBonus;
        float fee;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("type", type);
            o.addProperty("name", name);
            o.addProperty("nameGenitive", nameGenitive);
            o.addProperty("iconUrl", iconUrl);
            o.addProperty("logoUrl", logoUrl);
            o.addProperty("loginMode", loginMode);
            o.addProperty("loginUrl", loginUrl);
            o.addProperty("hash", md5("carnet|" + id));
            o.addProperty("ref", ref);
            o.addProperty("priority", priority);
            return o;
        }

        JsonObject details() {
            JsonObject o = toJson();
            JsonArray list = new JsonArray();
            offices.forEach(list::add);
            o.add("offices", list);
            JsonArray p = new JsonArray();
            partners.forEach(p::add);
            o.add("partners", p);
            o.addProperty("userOffice", 0);
            o.addProperty("mainOffice", 0);
            return o;
        }
    }

    static class User {
        int id;
        String login;
        String email;
        String passwordSha1;
        String name;
        String surname;
        int nameVisible;
        String phone;
        String prePhone;
        boolean emailVerified;
        boolean phoneVerified;
        String aboutMe;
        Integer yBorn;
        String locale = "pl";
        JsonObject address;
        JsonObject vehicle;
        int idCarnet;
        String position;
        String department;
        List<String> features = new ArrayList<>();
        JsonObject invitation;
        JsonObject coupon;
        String secret;
        String pushToken;
        /** The code of the last verification text message sent to the user's phone. */
        String smsCode;
        String fbId;
        /** The routes matching this user's own ones that the user has seen (older monitor). */
        List<Integer> readMatches = new ArrayList<>();
        JsonObject picture;
        String emailVerifyKey;

        /** The user's own picture, else the picture of none (media/), as for the older API's users. */
        String pictureUrl() {
            return picture != null ? picture.get("url").getAsString() : "/media/user-no-photo.png";
        }

        String display() {
            switch (nameVisible) {
                case 1:
                    return name;
                case 2:
                    return surname == null || surname.isEmpty() ? name : name + " " + surname.charAt(0) + ".";
                default:
                    return surname == null || surname.isEmpty() ? name : name + " " + surname;
            }
        }

        JsonObject carnetPosition() {
            if (idCarnet == 0) {
                return null;
            }
            JsonObject o = new JsonObject();
            o.addProperty("idCarnet", idCarnet);
            o.addProperty("position", position);
            o.addProperty("department", department);
            return o;
        }

        /** The short form (rest/model/common/User). */
        JsonObject brief() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("hash", md5("user|" + id));
            o.addProperty("display", display());
            o.addProperty("name", name);
            o.addProperty("surname", surname);
            o.addProperty("pictureUrl", pictureUrl());
            o.add("carnetPosition", carnetPosition());
            return o;
        }
    }

    static class Notification {
        int id;
        int idUser;
        String typeId;
        String title;
        String content;
        String component;
        String url;
        String icon;
        int priority;
        long time;
        boolean unread = true;
        List<JsonObject> links = new ArrayList<>();

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("url", url);
            o.addProperty("time", time);
            o.addProperty("timeString", formatTime(time));
            o.addProperty("hash", md5("notification|" + id));
            o.addProperty("priority", priority);
            o.add("userRelatedPhoto", null);
            o.addProperty("icon", icon);
            o.addProperty("content", content);
            o.addProperty("unread", unread);
            o.addProperty("additional", false);
            o.addProperty("component", component);
            o.addProperty("typeId", typeId);
            o.addProperty("title", title);
            JsonArray l = new JsonArray();
            links.forEach(l::add);
            o.add("links", l);
            return o;
        }
    }

    static class Message {
        int id;
        int from;
        String content;
        long timeSent;
        boolean isRead;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("content", content);
            o.addProperty("timeSent", timeSent);
            o.addProperty("timeSentString", formatTime(timeSent));
            o.addProperty("isRead", isRead);
            o.addProperty("from", from);
            return o;
        }
    }

    /**
     * A conversation between two users; users.get(0) opened it. One about a route (idRoute) keeps
     * the places and points its opener searched for.
     */
    static class Conversation {
        int id;
        String title;
        List<Integer> users = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        Integer idRoute;
        String searchFrom;
        String searchTo;
        String searchFromPt;
        String searchToPt;

        int unreadFor(int idUser) {
            return (int) messages.stream().filter(m -> m.from != idUser && !m.isRead).count();
        }

        long lastTime() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).timeSent;
        }

        JsonObject header(Store store, int idUser) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("hash", md5("conversation|" + id));
            o.addProperty("title", title);
            o.add("contextRoute", contextRoute(store));
            o.add("message", messages.isEmpty() ? null : messages.get(messages.size() - 1).toJson());
            JsonObject map = new JsonObject();
            for (int u : users) {
                map.add(String.valueOf(u), store.user(u).brief());
            }
            o.add("users", map);
            o.addProperty("unread", unreadFor(idUser));
            o.addProperty("from", users.get(0));
            o.addProperty("to", users.get(1));
            return o;
        }

        /** The route the conversation is about (ConversationHeader.ContextRoute), or null. */
        private JsonObject contextRoute(Store store) {
            Route route = idRoute == null ? null : store.routes.stream().filter(r -> r.id == idRoute).findFirst().orElse(null);
            if (route == null) {
                return null;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", route.id);
            o.addProperty("caption", route.caption());
            o.addProperty("hash", md5("route|" + route.id));
            o.addProperty("idUser", route.idUser);
            o.addProperty("status", route.status);
            o.addProperty("from", searchFrom != null ? searchFrom : route.addressFrom.get("full").getAsString());
            o.addProperty("to", searchTo != null ? searchTo : route.addressTo.get("full").getAsString());
            o.addProperty("fromPt", searchFromPt != null ? searchFromPt : route.addressFrom.get("point").getAsString());
            o.addProperty("toPt", searchToPt != null ? searchToPt : route.addressTo.get("point").getAsString());
            o.addProperty("type", route.type);
            return o;
        }
    }

    /** A push published to a user; one that asked for confirmation is confirmed by the app's call. */
    static class Push {
        int id;
        int idUser;
        String topic;
        boolean needsConfirm;
        boolean confirmed;
    }

    /**
     * A ride offer (type vehicle/undefined) or demand (person) of its owner. Addresses (also of the
     * waypoints) are kept in the app's Address form, the way as Google's encoded polyline, distance
     * in metres. A "set" route runs on date; a "periodic" one on the weekdays of days
     * (bit 0 = Monday). tStart or tEnd fixes the time, the other follows from duration (seconds).
     * Seats and price are the driver's offer; a carnet route is seen as visibility says
     * (all, carnetOnly, carnetAndPartners) and may be broadcast to the carnet's members.
     */
    static class Route {
        int id;
        int idUser;
        String type;
        JsonObject addressFrom;
        JsonObject addressTo;
        List<JsonObject> waypoints = new ArrayList<>();
        String polyline;
        int distance;
        String dateType;
        String date;
        int days;
        String tStart;
        String tEnd;
        String timeBase = "tStart";
        int duration;
        int seats;
        float price;
        boolean priceNegotiable;
        boolean companyCar;
        String description;
        int idCarnet;
        String visibility;
        boolean broadcast;
        String status = "active";
        /** When the route was added (yyyy-MM-dd HH:mm:ss); none for a seeded one. */
        String dtCreate;

        String caption() {
            return place(addressFrom) + " - " + place(addressTo);
        }

        static String place(JsonObject address) {
            JsonElement city = address.get("city");
            return city != null && !city.isJsonNull() ? city.getAsString() : address.get("full").getAsString();
        }

        /** Whether the route runs on the day. */
        boolean runsOn(LocalDate day) {
            return "periodic".equals(dateType) ? isWeekday(days, day) : day.toString().equals(date);
        }

        /** The start and end of the route's trip on the day. */
        LocalDateTime[] tripOn(LocalDate day) {
            LocalTime start = tStart != null ? LocalTime.parse(tStart) : LocalTime.parse(tEnd).minusSeconds(duration);
            LocalTime end = tEnd != null ? LocalTime.parse(tEnd) : start.plusSeconds(duration);
            return new LocalDateTime[]{day.atTime(start), day.atTime(end)};
        }

        /** The first trip of this route that has not ended by now, or null. */
        LocalDateTime[] nextTrip(LocalDateTime now) {
            if (!"active".equals(status) && !"new".equals(status)) {
                return null;
            }
            LocalDate first = "periodic".equals(dateType) ? now.toLocalDate() : LocalDate.parse(date);
            for (int d = 0; d < 8; d++) {
                LocalDateTime[] trip = tripOn(first.plusDays(d));
                if (runsOn(first.plusDays(d)) && !trip[1].isBefore(now)) {
                    return trip;
                }
            }
            return null;
        }

        /** The trip's form (Route.Trip) for the given start and end, with its status. */
        JsonObject trip(LocalDateTime[] trip, String tripStatus) {
            JsonObject t = new JsonObject();
            t.addProperty("status", tripStatus);
            t.addProperty("date", trip[0].toLocalDate().toString());
            t.addProperty("start", trip[0].format(DATE_TIME));
            t.addProperty("end", trip[1].format(DATE_TIME));
            t.addProperty("diff", 0);
            t.addProperty("type", type);
            t.addProperty("timeBase", timeBase);
            return t;
        }

        /** The short form (rest/model/route/Route). */
        JsonObject brief(Store store) {
            JsonObject r = new JsonObject();
            r.addProperty("id", id);
            r.addProperty("idRoute", id);
            r.addProperty("seats", seats);
            r.addProperty("type", type);
            r.add("reservationHash", null);
            r.add("user", store.user(idUser).brief());
            r.add("addressFrom", addressFrom);
            r.add("addressTo", addressTo);
            r.addProperty("status", status);
            r.addProperty("caption", caption());
            return r;
        }

        /** The UpcomingTrip form (type "route") for the given trip, with its matches and those its owner has not seen. */
        JsonObject upcoming(Store store, LocalDateTime[] trip) {
            JsonObject r = brief(store);
            r.add("trip", trip(trip, "active"));
            List<SuggestionEndpoints.Match> matches = SuggestionEndpoints.of(store, this, trip[0].toLocalDate());
            r.addProperty("numMatches", matches.size());
            r.addProperty("numMatchesUnread", matches.stream().filter(m -> (m.idDriverRoute == id ? m.dtDriverShown : m.dtPassengerShown) == null).count());
            r.add("activeReservations", new JsonArray());
            r.add("waitingReservations", new JsonArray());

            JsonObject o = new JsonObject();
            o.addProperty("type", "route");
            o.add("route", r);
            return o;
        }
    }

    /** A file a user uploaded (FileApi), served back at its url; its bytes stay out of stored(). */
    static class Upload {
        String id;
        int idUser;
        String url;
        transient byte[] bytes;
    }

    /** A user's wallet: its balance, the part of it that pending withdrawals lock, its IBAN. */
    static class Wallet {
        int id;
        int idUser;
        String token;
        String iban;
        float balance;
        float locks;
    }

    /** A change of a wallet's balance (deposit, withdrawal, promo code, a ride's payment), with its status. */
    static class Transaction {
        int id;
        int idWallet;
        Integer idReservation;
        String hash;
        String description;
        float amount;
        String status;
        String date;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("identifier", String.format("T/%s/%06d", date.substring(0, 4), id));
            o.addProperty("description", description);
            o.add("amount", ReplacementServer.currency(amount));
            o.addProperty("status", status);
            o.addProperty("date", date);
            return o;
        }
    }

    /** A rating that one side of a reservation gave the other once its trip was past: rate 1-5 and a comment. */
    static class Rating {
        int id;
        int idReservation;
        int idUserFrom;
        int idUserTo;
        String sender;
        int rate;
        String comment;
        String status = "active";
        String dtCreate;
    }

    /** A promo code that credits a wallet with its bonus once per user until it expires. */
    static class Coupon {
        String code;
        float bonus;
        String dtExpire;
        List<Integer> usedBy = new ArrayList<>();
    }

    /**
     * A passenger's booking of seats (rooms) on a driver's route: on one date, or on the days of a
     * periodic route (bit 0 = Monday) from dateFrom to dateTo. addressFrom and addressTo are the
     * passenger's part of the way (the whole route when the passenger gave none), price is the
     * price of a seat for that part. The initiator (driver or passenger) asked, the other side
     * answers. status is waiting, accepted, declined, driverCancelled, passengerCancelled,
     * cancelled or expired; history keeps each status with its time (id, status, dtChange).
     */
    static class Reservation {
        int id;
        int idRoute;
        int idDriver;
        int idPassenger;
        Integer idRoutePassenger;
        String initiator;
        String status;
        int rooms;
        String date;
        Integer days;
        String dateFrom;
        String dateTo;
        JsonObject addressFrom;
        JsonObject addressTo;
        float price;
        String description;
        String dtCreate;
        List<JsonObject> history = new ArrayList<>();

        /** Whether this reservation takes seats on the route's trip of that day. */
        boolean isOn(LocalDate day) {
            if (days == null) {
                return day.toString().equals(date);
            }
            return isWeekday(days, day)
                    && (dateFrom == null || !day.isBefore(LocalDate.parse(dateFrom)))
                    && (dateTo == null || !day.isAfter(LocalDate.parse(dateTo)));
        }

        /** Sets the status and notes it in the history. */
        void change(String newStatus) {
            status = newStatus;
            JsonObject h = new JsonObject();
            h.addProperty("id", history.size() + 1);
            h.addProperty("status", newStatus);
            h.addProperty("dtChange", LocalDateTime.now().format(DATE_TIME));
            history.add(h);
        }
    }

    /**
     * One side's rating of the other side of an accepted reservation: from the user who gave it to
     * the other, as driver or passenger (sender), rate 1-5 and a comment.
     */
    /** A user following another user's route (the older API's subscription, its monitored offers). */
    static class Subscription {
        int idUser;
        int idRoute;
    }

    private static class Seed {
        Boot boot;
        List<Carnet> carnets = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Notification> notifications = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
        List<Route> routes = new ArrayList<>();
        List<Push> pushes = new ArrayList<>();
        List<Subscription> subscriptions = new ArrayList<>();
        List<Rating> ratings = new ArrayList<>();
        Map<String, List<String>> markModels = new TreeMap<>();
        List<String> colors = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>();
        List<Reservation> reservations = new ArrayList<>();
        List<BackgroundEndpoints.GeofenceEvent> geofenceEvents = new ArrayList<>();
        List<SdkEndpoints.NavUser> navUsers = new ArrayList<>();
        List<RideEndpoints.TripChange> tripChanges = new ArrayList<>();
        List<SuggestionEndpoints.Match> matches = new ArrayList<>();
        List<PositionEndpoints.Position> positions = new ArrayList<>();
    }

    final Boot boot;
    final List<Carnet> carnets;
    final List<User> users;
    final List<Notification> notifications;
    final List<Conversation> conversations;
    final List<Route> routes;
    final List<Push> pushes;
    final List<Subscription> subscriptions;
    final List<Rating> ratings;
    final Map<String, List<String>> markModels;
    final List<String> colors;
    final List<Upload> uploads = new ArrayList<>();
    final List<Coupon> coupons;
    final List<Wallet> wallets = new ArrayList<>();
    final List<Transaction> transactions = new ArrayList<>();
    /** The trips (reservation id and trip end) that the payments have settled. */
    final Set<String> settledTrips = new TreeSet<>();
    final List<Reservation> reservations;
    final List<BackgroundEndpoints.GeofenceEvent> geofenceEvents;
    final List<SdkEndpoints.NavUser> navUsers;
    final List<RideEndpoints.TripChange> tripChanges;
    final List<SuggestionEndpoints.Match> matches;
    final List<PositionEndpoints.Position> positions;

    Store(Path seedFile) throws IOException {
        Seed seed;
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        }
        boot = seed.boot;
        carnets = seed.carnets;
        users = seed.users;
        notifications = seed.notifications;
        conversations = seed.conversations;
        routes = seed.routes;
        pushes = seed.pushes;
        subscriptions = seed.subscriptions;
        ratings = seed.ratings;
        markModels = seed.markModels;
        colors = seed.colors;
        coupons = seed.coupons;
        reservations = seed.reservations;
        geofenceEvents = seed.geofenceEvents;
        navUsers = seed.navUsers;
        tripChanges = seed.tripChanges;
        matches = seed.matches;
        positions = seed.positions;
        for (User u : users) {
            u.secret = UUID.randomUUID().toString().replace("-", "");
        }
    }

    User user(int id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    /** The user whose login or email is the given one, case ignored. */
    User userByLogin(String login) {
        return users.stream()
                .filter(u -> login.equalsIgnoreCase(u.login) || login.equalsIgnoreCase(u.email))
                .findFirst().orElse(null);
    }

    Carnet carnet(int id) {
        return carnets.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    Carnet carnetByRef(String ref) {
        return carnets.stream().filter(c -> c.ref != null && c.ref.equals(ref)).findFirst().orElse(null);
    }

    User addUser(String name, String surname, String email, String password, int idCarnet) {
        User u = new User();
        u.id = users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        u.name = name;
        u.surname = surname;
        u.email = email;
        u.passwordSha1 = password != null ? sha1(password) : null;
        u.nameVisible = 2;
        u.idCarnet = idCarnet;
        u.features = new ArrayList<>(boot.defaultFeatures);
        if (idCarnet == 0) {
            // a carnet's upcoming trips are for its members only
            u.features.remove("upcomingTrips");
        }
        u.secret = UUID.randomUUID().toString().replace("-", "");
        users.add(u);
        return u;
    }

    /** The full user data (AuthLogin.UserData) that the app copies into its preferences. */
    JsonObject userData(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.add("picture", u.picture);
        o.addProperty("status", "active");
        o.add("address", u.address);
        Carnet carnet = carnet(u.idCarnet);
        o.add("carnetContext", carnet != null ? carnet.details() : null);
        o.add("carnetPosition", u.carnetPosition());
        o.addProperty("fbId", u.fbId);
        o.addProperty("name", u.name);
        o.addProperty("nameVisible", u.nameVisible);
        o.addProperty("surname", u.surname);
        o.addProperty("login", u.login);
        o.addProperty("pictureUrl", u.pictureUrl());
        o.addProperty("email", u.email);
        o.addProperty("emailVerified", u.emailVerified);
        o.addProperty("phone", u.phone);
        o.addProperty("prePhone", u.prePhone);
        o.addProperty("phoneVerified", u.phoneVerified);
        o.addProperty("display", u.display());
        o.addProperty("aboutMe", u.aboutMe);
        o.add("rating", rating(u.id));
        JsonArray memberships = new JsonArray();
        if (carnet != null) {
            JsonObject m = new JsonObject();
            m.addProperty("id", u.id * 1000 + carnet.id);
            m.addProperty("officeId", carnet.offices.isEmpty() ? 0 : carnet.offices.get(0).get("id").getAsInt());
            m.addProperty("carnetId", carnet.id);
            m.add("faculty", null);
            m.addProperty("department", u.department);
            m.add("specialization", null);
            m.addProperty("position", u.position);
            memberships.add(m);
        }
        o.add("memberships", memberships);
        o.addProperty("locale", u.locale);
        o.add("vehicle", u.vehicle != null ? u.vehicle : new JsonObject());
        o.addProperty("yBorn", u.yBorn);
        o.addProperty("age", u.yBorn != null ? LocalDate.now().getYear() - u.yBorn : null);
        o.addProperty("secret", u.secret);
        o.addProperty("hash", md5("user|" + u.id));
        o.add("mqttTopics", new JsonArray());
        o.addProperty("lang", u.locale);
        JsonArray features = new JsonArray();
        u.features.forEach(features::add);
        o.add("features", features);
        o.add("coupon", u.coupon);
        return o;
    }

    /** The user's average rate and the number of ratings of each rate that others gave them. */
    JsonObject rating(int idUser) {
        List<Rating> received = ratings.stream().filter(r -> r.idUserTo == idUser).collect(Collectors.toList());
        JsonObject o = new JsonObject();
        o.addProperty("avgRating", received.stream().mapToInt(r -> r.rate).average().orElse(0));
        o.addProperty("noRatings", received.size());
        for (int i = 1; i <= 5; i++) {
            int rate = i;
            o.addProperty("noRatings" + i, received.stream().filter(r -> r.rate == rate).count());
        }
        return o;
    }

    /** The LINK hash of a key, as the app makes it (OtoSecurity.Hash.LINK): route links carry it. */
    static String linkHash(Object key) {
        return md5("LINK_SALT_PLACEHOLDER$" + key + "#SALT_SUFFIX_PLACEHOLDER");
    }

    /** Whether the day's weekday is in the days mask (bit 0 = Monday). */
    static boolean isWeekday(int days, LocalDate day) {
        return (days & (1 << (day.getDayOfWeek().getValue() - 1))) != 0;
    }

    static String formatTime(long unixSeconds) {
        return Instant.ofEpochSecond(unixSeconds).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** Latest message first; of messages sent in one second, the one stored later. */
    static Comparator<Conversation> byLastMessage() {
        return Comparator.comparingLong(Conversation::lastTime)
                .thenComparingInt(c -> c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).id).reversed();
    }

    static String sha1(String text) {
        return hex("SHA-1", text);
    }

    static String md5(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
