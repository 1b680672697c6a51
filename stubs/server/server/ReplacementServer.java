/*
 * Replacement server (a stand-in for the app's backend and Google's web APIs, which cannot be had):
 * an HTTP server on 127.0.0.1 built on the JDK's com.sun.net.httpserver. It routes /api/... calls,
 * with or without a leading carnet segment, to the endpoints below and to those that the area classes
 * beside it (*Endpoints) register, answers each from the Store in
 * the backend's envelope (apiRequest beside the payload; 406 for an expected refusal, 500 for an
 * unexpected error), keeps sessions by the PHPSESSID cookie the app makes up, and hands
 * /maps/api/... to MapsService. OAuth signatures, X-Cert-Hash and the app's client hashes are not
 * checked. It publishes the pushes the app subscribes to on the MQTT broker that boot names (Paho
 * client). Its data files (seed.json, places.tsv) are read from the folder given to start or main,
 * by default stubs/server relative to the working directory (the project root).
 * The help pages that the app's WebView opens are static files of the data folder's help/ (HelpPages),
 * and the pictures under /media/ (the carnets' logos, the pictures of a user and a vehicle without one) those of media/.
 *
 * Run: java -cp <classes>:<gson jar> server.ReplacementServer [port [data folder]]  (port 0 = any)
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ReplacementServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern API_PATH = Pattern.compile("^(?:/([^/]+))?(/api/.+)$");
    private static final String SESSION_COOKIE = "PHPSESSID";

    /** An expected refusal, answered with HTTP 406 and its message. */
    static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    /** Answers one call with its payload; the envelope is put around it. */
    interface Endpoint {
        JsonObject answer(Call call);
    }

    /** One request: its query and form parameters, files, session id, carnet segment and base URL. */
    static class Call {
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String sessionId;
        String carnetRef;
        String baseUrl;

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        Integer intParam(String name) {
            String value = param(name);
            return value == null || value.isEmpty() ? null : Integer.valueOf(value);
        }
    }

    private record Trip(Store.Route route, LocalDateTime[] times) {
    }

    final Store store;
    private final MapsService maps;
    private final HttpServer http;
    private final AtomicLong calls = new AtomicLong();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Paths of the older API, which answers a refusal as a failed request with HTTP 200. */
    final Set<String> olderPaths = new HashSet<>();
    /** Paths of the older SDK's API, answered in XML (SdkEndpoints.xml). */
    final Set<String> xmlPaths = new HashSet<>();

    private volatile String appStatus = "ok";
    private volatile boolean available = true;
    volatile String mqttBrokerHost = "127.0.0.1";
    volatile int mqttBrokerPort = 1883;
    private MqttClient mqtt;
    private int lastPushId;

    private ReplacementServer(int port, Path dataFolder) throws IOException {
        store = new Store(dataFolder.resolve("seed.json"));
        maps = new MapsService(dataFolder.resolve("places.tsv"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.createContext("/help/", new HelpPages(dataFolder.resolve("help").toAbsolutePath().normalize()));
        Path media = dataFolder.resolve("media").toAbsolutePath().normalize();
        serve("/media/", name -> HelpPages.read(media, name));

        endpoints.put("/api/boot/v2", this::boot);
        endpoints.put("/api/rest/v2/auth/login", this::login);
        endpoints.put("/api/rest/v2/auth/getLoggedUser", c -> authLogin("success", loggedUser(c)));
        endpoints.put("/api/rest/v2/auth/logout", this::logout);
        endpoints.put("/api/rest/v2/auth/checkLogin", this::checkLogin);
        endpoints.put("/api/rest/v2/auth/register", this::register);
        endpoints.put("/api/rest/v2/auth/isEmailUnique", this::isEmailUnique);
        endpoints.put("/api/rest/v2/auth/isLoginUnique", this::isLoginUnique);
        endpoints.put("/api/rest/v2/carnet/getList", this::carnets);
        endpoints.put("/api/push/v1/register-token", this::registerToken);
        endpoints.put("/api/rest/v2/ride/upcoming", this::upcoming);
        endpoints.put("/api/rest/v2/ride/getNextTrip", this::nextTrip);
        endpoints.put("/api/rest/v2/user/invitationInfo", this::invitationInfo);
        endpoints.put("/api/rest/v2/user/reimbursement", this::reimbursement);
        ConversationEndpoints.register(this);
        NotificationEndpoints.register(this);
        ProfileEndpoints.register(this);
        UserEndpoints.register(this);
        PaymentEndpoints.register(this);
        RatingEndpoints.register(this);
        RouteEndpoints.register(this);
        OlderApiEndpoints.register(this);
        SearchEndpoints.register(this);
        ReservationEndpoints.register(this);
        BackgroundEndpoints.register(this);
        AuthEndpoints.register(this);
        SdkEndpoints.register(this);
        RideEndpoints.register(this);
        SuggestionEndpoints.register(this);
        PositionEndpoints.register(this);
    }

    /** Starts a server on the port (0 = any free port) with the data files in stubs/server. */
    public static ReplacementServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server"));
    }

    public static ReplacementServer start(int port, Path dataFolder) throws IOException {
        ReplacementServer server = new ReplacementServer(port, dataFolder);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        try {
            if (mqtt != null && mqtt.isConnected()) {
                mqtt.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The boot appStatus: "ok" (default), "deprecated" or "disabled". */
    public void setAppStatus(String status) {
        appStatus = status;
    }

    /** Whether the backend answers; while it does not, every API call gets 503 (as in maintenance). */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** The MQTT broker that boot announces; 127.0.0.1:1883 by default. */
    public void setMqttBroker(String host, int port) {
        mqttBrokerHost = host;
        mqttBrokerPort = port;
    }

    /** What the server has stored (users, routes, ...), as JSON: for tests that check what the app sent. */
    public JsonObject stored() {
        synchronized (store) {
            return GSON.toJsonTree(store).getAsJsonObject();
        }
    }

    /**
     * Publishes a push to a user's topic, {prefix}/{user hash}/{suffix}, on the broker that boot names: the
     * payload with the envelope the app reads (a new id, whether the app must confirm it, no expiry).
     * The store keeps it, to record the app's confirmation. Returns the push id.
     */
    public int push(int idUser, String suffix, JsonObject payload, boolean needsConfirm) {
        synchronized (store) {
            return publish(idUser, suffix, payload, needsConfirm);
        }
    }

    private int publish(int idUser, String suffix, JsonObject payload, boolean needsConfirm) {
        Store.Push push = new Store.Push();
        push.id = ++lastPushId;
        push.idUser = idUser;
        push.topic = suffix;
        push.needsConfirm = needsConfirm;
        store.pushes.add(push);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("id", lastPushId);
        envelope.addProperty("needsConfirm", needsConfirm);
        envelope.add("dtExpire", null);
        JsonObject message = payload.deepCopy();
        message.add("push", envelope);
        publish(store.boot.mqttTopicPrefix + "/" + userHash(idUser) + "/" + suffix, GSON.toJson(message));
        return lastPushId;
    }

    /** Publishes a message on the broker that boot names. */
    synchronized void publish(String topic, String message) {
        try {
            if (mqtt == null || !mqtt.isConnected()) {
                mqtt = new MqttClient("tcp://" + mqttBrokerHost + ":" + mqttBrokerPort, "replacement-server", new MemoryPersistence());
                mqtt.connect();
            }
            mqtt.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException("Cannot publish to " + topic, e);
        }
        System.out.println("MQTT " + topic + " <- " + message);
    }

    /** The hash in a user's MQTT topics, made as the app makes it (MqttTopicHandler.getUserHash). */
    static String userHash(int idUser) {
        return Store.linkHash("mqttHash|" + idUser);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dataFolder = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "server");
        ReplacementServer server = start(port, dataFolder);
        System.out.println("Replacement server listening on " + server.getBaseUrl());
    }

    // ------------------------------------------------------------------------------------------ //
    // HTTP, envelope and session
    // ------------------------------------------------------------------------------------------ //

    /** How many times a call came in or was answered: a test waits until this stops changing. */
    public long calls() {
        return calls.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        calls.incrementAndGet();
        int status = 200;
        JsonObject body;
        try {
            Call call = readCall(exchange);
            String path = exchange.getRequestURI().getRawPath();
            Matcher api = API_PATH.matcher(path);
            if (path.startsWith("/maps/api/")) {
                body = maps.answer(path.substring("/maps/api".length()), call.params);
                if (body == null) {
                    status = 404;
                    body = new JsonObject();
                    body.addProperty("status", "INVALID_REQUEST");
                }
            } else if (api.matches() && !available) {
                status = 503;
                body = envelope("Service unavailable", status);
            } else if (api.matches() && endpoints.containsKey(api.group(2))) {
                call.carnetRef = api.group(1);
                JsonObject payload;
                synchronized (store) {
                    payload = endpoints.get(api.group(2)).answer(call);
                }
                JsonObject answer = envelope(null, 0);
                payload.entrySet().forEach(e -> answer.add(e.getKey(), e.getValue()));
                body = answer;
            } else {
                status = 404;
                body = envelope("No such endpoint: " + path, status);
            }
        } catch (Refusal e) {
            status = olderPaths.contains(exchange.getRequestURI().getRawPath()) ? 200 : 406;
            body = envelope(e.getMessage(), status);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = envelope(String.valueOf(e), status);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);

        boolean xml = xmlPaths.contains(exchange.getRequestURI().getRawPath());
        byte[] bytes = (xml ? SdkEndpoints.xml(body) : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", xml ? "application/xml; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        calls.incrementAndGet();
    }

    private Call readCall(HttpExchange exchange) throws IOException {
        Call call = new Call();
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] content = exchange.getRequestBody().readAllBytes();
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(content, StandardCharsets.UTF_8), call.params);
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(content, contentType.substring(contentType.indexOf("boundary=") + 9), call);
        }

        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    call.sessionId = pair[1];
                }
            }
        }
        if (call.sessionId == null) {
            call.sessionId = UUID.randomUUID().toString().replace("-", "");
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + call.sessionId + "; Path=/");
        }

        String host = exchange.getRequestHeaders().getFirst("Host");
        call.baseUrl = host != null ? "http://" + host : getBaseUrl();
        return call;
    }

    private static void parseForm(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** A multipart body's parts: those with a filename into files, the others into params. */
    private static void parseMultipart(byte[] content, String boundary, Call call) {
        String body = new String(content, StandardCharsets.ISO_8859_1);
        for (String part : body.split("\r?\n?--" + Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(part.substring(0, Math.max(start, 0)));
            if (start < 0 || !name.find()) {
                continue;
            }
            byte[] value = part.substring(start + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(2) != null) {
                call.files.put(name.group(1), value);
            } else {
                call.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** The apiRequest envelope: success with no message, failed with one error otherwise. */
    private static JsonObject envelope(String error, int code) {
        JsonObject request = new JsonObject();
        request.addProperty("status", error == null ? "success" : "failed");
        JsonArray errors = new JsonArray();
        if (error != null) {
            JsonObject e = new JsonObject();
            e.addProperty("code", code);
            e.addProperty("message", error);
            e.addProperty("type", code == 500 ? "exception" : "error");
            e.add("data", null);
            errors.add(e);
        }
        request.add("errors$error", errors);
        JsonObject body = new JsonObject();
        body.add("apiRequest", request);
        return body;
    }

    /** Serves an endpoint path (after the optional carnet segment), e.g. "/api/rest/v2/route/add-route". */
    void endpoint(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Binds the call's session to the user, as a login does. */
    void bind(Call call, int idUser) {
        sessions.put(call.sessionId, idUser);
    }

    /** Serves the bytes that content gives for the path after the prefix, e.g. uploaded files; 404 for null. */
    void serve(String prefix, Function<String, byte[]> content) {
        http.createContext(prefix, exchange -> {
            byte[] bytes;
            synchronized (store) {
                bytes = content.apply(exchange.getRequestURI().getPath().substring(prefix.length()));
            }
            exchange.sendResponseHeaders(bytes != null ? 200 : 404, bytes != null ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (bytes != null) {
                    out.write(bytes);
                }
            }
        });
    }

    /** Serves a web page (HTML) under a path prefix, computed from the call while the store's lock is held. */
    void page(String prefix, Function<Call, String> page) {
        http.createContext(prefix, exchange -> {
            byte[] bytes;
            synchronized (store) {
                bytes = page.apply(readCall(exchange)).getBytes(StandardCharsets.UTF_8);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 200");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** The user bound to the call's session; a refusal when there is none. */
    Store.User loggedUser(Call call) {
        Integer id = sessions.get(call.sessionId);
        Store.User user = id != null ? store.user(id) : null;
        if (user == null) {
            throw new Refusal("You are not logged in");
        }
        return user;
    }

    // ------------------------------------------------------------------------------------------ //
    // Boot, auth, carnet, push
    // ------------------------------------------------------------------------------------------ //

    private JsonObject boot(Call call) {
        String env = call.param("env");
        JsonObject o = new JsonObject();
        o.addProperty("appStatus", appStatus);
        o.addProperty("serverTime", System.currentTimeMillis() / 1000);
        o.addProperty("apiUrl", call.baseUrl);
        o.addProperty("mqttBrokerHost", mqttBrokerHost);
        o.addProperty("mqttBrokerPort", mqttBrokerPort);
        o.addProperty("mqttTopicPrefix", store.boot.mqttTopicPrefix);
        o.addProperty("consumerKey", store.boot.consumerKey);
        o.addProperty("consumerSecret", store.boot.consumerSecret);
        o.addProperty("environment", List.of("production", "rc", "dev").contains(env) ? env : "production");
        o.add("support", store.boot.support);
        return o;
    }

    private JsonObject authLogin(String authStatus, Store.User user) {
        JsonObject o = new JsonObject();
        o.addProperty("authStatus", authStatus);
        o.add("user", store.userData(user));
        return o;
    }

    private JsonObject login(Call call) {
        String login = call.param("login");
        String password = call.param("password");
        if (login == null || password == null) {
            throw new Refusal("Login and password are required");
        }
        String hash = "hashed".equals(call.param("passwordType")) ? password : Store.sha1(password);
        Store.User user = store.userByLogin(login.trim());
        if (user == null || user.passwordSha1 == null || !user.passwordSha1.equalsIgnoreCase(hash)) {
            throw new Refusal("Wrong login or password");
        }
        Store.Carnet carnet = store.carnetByRef(call.carnetRef);
        if (carnet != null && user.idCarnet != carnet.id) {
            throw new Refusal("You are not a member of " + carnet.name);
        }
        return logIn(call, user);
    }

    /** Binds the user to the call's session: the answer of a login. */
    JsonObject logIn(Call call, Store.User user) {
        sessions.put(call.sessionId, user.id);
        return authLogin("success", user);
    }

    private JsonObject logout(Call call) {
        sessions.remove(call.sessionId);
        return new JsonObject();
    }

    private JsonObject checkLogin(Call call) {
        Integer id = sessions.get(call.sessionId);
        JsonObject o = new JsonObject();
        o.addProperty("authStatus", id != null && store.user(id) != null ? "online" : "offline");
        return o;
    }

    private JsonObject register(Call call) {
        String name = call.param("name");
        String surname = call.param("surname");
        String email = call.param("email");
        String password = call.param("password");
        if (isBlank(name) || isBlank(surname) || isBlank(email) || isBlank(password)) {
            throw new Refusal("Name, surname, e-mail and password are required");
        }
        if (!email.contains("@")) {
            throw new Refusal("Invalid e-mail address");
        }
        if (!isUnique(call, u -> u.email, email)) {
            throw new Refusal("This e-mail address is already registered");
        }
        Store.Carnet carnet = store.carnetByRef(call.carnetRef);
        String domain = email.substring(email.indexOf('@') + 1).trim();
        if (carnet != null && !carnet.domains.isEmpty() && !carnet.domains.contains(domain.toLowerCase(Locale.ROOT))) {
            throw new Refusal("Use your e-mail address at " + carnet.name);
        }
        Store.User user = store.addUser(name.trim(), surname.trim(), email.trim(), password, carnet != null ? carnet.id : 0);
        NotificationEndpoints.welcome(store, user);
        return authLogin("verifyPhone", user);
    }

    private JsonObject isEmailUnique(Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("isEmailUnique", isUnique(call, u -> u.email, call.param("email")));
        return o;
    }

    private JsonObject isLoginUnique(Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("isLoginUnique", isUnique(call, u -> u.login, call.param("login")));
        return o;
    }

    /** True when no user other than the session's one has this value, case ignored. */
    boolean isUnique(Call call, Function<Store.User, String> field, String value) {
        Integer self = sessions.get(call.sessionId);
        String v = value == null ? "" : value.trim();
        return store.users.stream().noneMatch(u -> (self == null || u.id != self) && v.equalsIgnoreCase(field.apply(u)));
    }

    private JsonObject carnets(Call call) {
        JsonArray list = new JsonArray();
        store.carnets.forEach(c -> list.add(c.toJson()));
        JsonObject o = new JsonObject();
        o.add("carnets", list);
        return o;
    }

    private JsonObject registerToken(Call call) {
        Integer bound = sessions.get(call.sessionId);
        Integer id = bound != null ? bound : call.intParam("user_id");
        Store.User user = id != null ? store.user(id) : null;
        if (user == null) {
            throw new Refusal("Unknown user");
        }
        if (isBlank(call.param("token"))) {
            throw new Refusal("Token is required");
        }
        user.pushToken = call.param("token");
        return new JsonObject();
    }

    // ------------------------------------------------------------------------------------------ //
    // Home screen: rides, user
    // ------------------------------------------------------------------------------------------ //

    /** The user's routes that still have a trip to come, soonest first. */
    private List<Trip> upcomingTrips(Store.User user) {
        LocalDateTime now = LocalDateTime.now();
        return store.routes.stream()
                .filter(r -> r.idUser == user.id)
                .map(r -> new Trip(r, r.nextTrip(now)))
                .filter(t -> t.times() != null)
                .sorted(Comparator.comparing(t -> t.times()[0]))
                .collect(Collectors.toList());
    }

    /** The user's trips to come, soonest first: own routes with their bookings, and own bookings on others' routes. */
    private JsonObject upcoming(Call call) {
        Store.User user = loggedUser(call);
        LocalDateTime now = LocalDateTime.now();
        List<Map.Entry<LocalDateTime, JsonObject>> trips = new ArrayList<>();
        for (Trip t : upcomingTrips(user)) {
            JsonObject trip = t.route().upcoming(store, t.times());
            trip.getAsJsonObject("route").add("activeReservations", reservations(t, "accepted", user));
            trip.getAsJsonObject("route").add("waitingReservations", reservations(t, "waiting", user));
            trips.add(Map.entry(t.times()[0], trip));
        }
        for (Store.Reservation r : store.reservations) {
            Store.Route route = store.routes.stream().filter(x -> x.id == r.idRoute).findFirst().orElse(null);
            LocalDateTime[] times = route != null && r.idPassenger == user.id && List.of("waiting", "accepted").contains(r.status)
                    ? nextTrip(route, r, now) : null;
            if (times != null) {
                JsonObject reservation = ReservationEndpoints.toJson(store, r, user.id);
                reservation.add("trip", route.trip(times, r.status.equals("accepted") ? "driverConfirmed" : "reservationWaiting"));
                JsonObject trip = new JsonObject();
                trip.addProperty("type", "reservation");
                trip.add("reservation", reservation);
                trips.add(Map.entry(times[0], trip));
            }
        }
        trips.sort(Map.Entry.comparingByKey());
        JsonArray list = new JsonArray();
        page(trips, call).forEach(t -> list.add(t.getValue()));
        JsonObject o = new JsonObject();
        o.addProperty("foundRows", trips.size());
        o.add("trips", list);
        return o;
    }

    /** The bookings in this status that take seats on the trip's day of the route. */
    private JsonArray reservations(Trip t, String status, Store.User user) {
        JsonArray list = new JsonArray();
        store.reservations.stream()
                .filter(r -> r.idRoute == t.route().id && r.status.equals(status) && r.isOn(t.times()[0].toLocalDate()))
                .forEach(r -> list.add(ReservationEndpoints.toJson(store, r, user.id)));
        return list;
    }

    /** The first trip to come of the route on a day of the booking, or null. */
    private static LocalDateTime[] nextTrip(Store.Route route, Store.Reservation r, LocalDateTime now) {
        LocalDate last = r.date != null ? LocalDate.parse(r.date) : now.toLocalDate().plusDays(7);
        return now.toLocalDate().datesUntil(last.plusDays(1))
                .filter(d -> r.isOn(d) && route.runsOn(d)).map(route::tripOn)
                .filter(trip -> !trip[1].isBefore(now)).findFirst().orElse(null);
    }

    private JsonObject nextTrip(Call call) {
        List<Trip> trips = upcomingTrips(loggedUser(call));
        JsonObject o = new JsonObject();
        o.addProperty("idRoute", trips.isEmpty() ? null : trips.get(0).route().id);
        o.addProperty("nextTrip", trips.isEmpty() ? null : trips.get(0).times()[0].toLocalDate().toString());
        return o;
    }

    private JsonObject invitationInfo(Call call) {
        JsonObject o = new JsonObject();
        o.add("content", loggedUser(call).invitation);
        return o;
    }

    /**
     * Per-trip prices of a route of the user (the given one, else the next one). A member of a carnet
     * that pays its members pays as a passenger the fee and is reimbursed up to the ride's cost, and
     * gets as a driver the carnet's bonus for each rider.
     */
    private JsonObject reimbursement(Call call) {
        Store.User user = loggedUser(call);
        Integer idRoute = call.intParam("idRoute");
        Store.Route route = idRoute != null
                ? store.routes.stream().filter(r -> r.id == idRoute && r.idUser == user.id).findFirst().orElse(null)
                : upcomingTrips(user).stream().map(Trip::route).findFirst().orElse(null);
        if (route == null) {
            throw new Refusal("There is no route to price");
        }
        float price = call.param("amount") != null ? Float.parseFloat(call.param("amount")) : route.price;
        Store.Carnet carnet = store.carnet(user.idCarnet);
        boolean pays = carnet != null && (carnet.passengerReimbursement > 0 || carnet.driverBonus > 0);
        float fee = pays ? carnet.fee : 0;
        float bonus = pays ? carnet.driverBonus : 0;
        JsonObject o = new JsonObject();
        o.addProperty("reimbursement", pays);
        o.addProperty("payments", user.features.contains("payments"));
        o.add("driver1", prices(price, 1, 0, bonus));
        o.add("driver2", prices(price, 2, 0, bonus));
        o.add("driver3", prices(price, 3, 0, bonus));
        o.add("passenger", prices(price, 1, fee, pays ? -Math.min(carnet.passengerReimbursement, price + fee) : 0));
        o.addProperty("caption", route.caption());
        return o;
    }

    /** A side's prices with the riders: the price, the fee and the reimbursement (negative when it lowers the cost) per rider, and their sum. */
    private static JsonObject prices(float price, int riders, float fee, float reimbursement) {
        JsonObject o = new JsonObject();
        o.add("price", currency(price));
        o.add("fee", currency(fee));
        o.add("sum", currency((price + fee + reimbursement) * riders));
        o.add("reimbursement", currency(reimbursement));
        return o;
    }

    static JsonObject currency(float value) {
        JsonObject o = new JsonObject();
        o.addProperty("currency", "PLN");
        o.addProperty("sign", "zł");
        o.addProperty("position", 16);
        o.addProperty("value", value);
        o.addProperty("text", String.format(new Locale("pl", "PL"), "%.2f zł", value));
        return o;
    }

    static <T> List<T> page(List<T> list, Call call) {
        int offset = call.intParam("offset") != null ? Math.min(call.intParam("offset"), list.size()) : 0;
        int limit = call.intParam("limit") != null ? call.intParam("limit") : list.size();
        return list.subList(offset, Math.min(list.size(), offset + limit));
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
