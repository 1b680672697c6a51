package eu.quatavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A ride that has just taken place, made through the replacement server's own endpoints as the app
 * makes it: jan offers a trip of today that ends in a few seconds, anna books a seat on it, jan
 * accepts, and the trip ends; its ratings and the notifications of its pushes.
 */
final class PastRide {

    private PastRide() {
    }

    /** Makes the ride, waits for its trip to end and returns the reservation's id. */
    static int make() throws IOException, InterruptedException {
        AppDriver.server();
        LocalDateTime end = LocalDateTime.now().plusSeconds(4);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");
        String jan = session("jan", "haslo123");
        JsonObject added = call(jan, "/api/rest/v2/route/add-route",
                "gis[from][result]", "Piaseczno, Polska", "gis[from][point]", "21.02390 52.08140",
                "gis[to][result]", "Warszawa, Polska", "gis[to][point]", "21.01220 52.22970",
                "gis[distance]", "17000", "gis[duration]", "1500", "type", "vehicle", "dateType", "set",
                "date", end.toLocalDate().toString(), "tStart", end.minusSeconds(2).format(time),
                "tEnd", end.format(time), "rooms", "3", "price", "12");
        String idRoute = added.getAsJsonObject("added").keySet().iterator().next();
        int idReservation = call(session("anna", "haslo456"), "/api/rest/v2/reservation/reserve",
                "idRoute", idRoute, "rooms", "1", "dateType", "set", "date", end.toLocalDate().toString())
                .get("idReservation").getAsInt();
        call(jan, "/api/rest/v2/reservation/manage", "idReservation", String.valueOf(idReservation), "act", "accept");
        while (!LocalDateTime.now().isAfter(end.plusSeconds(1))) {
            Thread.sleep(200);
        }
        return idReservation;
    }

    /** The user rates the ride in a session of their own (another device), with the key the server lists. */
    static void rate(String login, String password, int idReservation, int rate, String comment) throws IOException {
        String session = session(login, password);
        for (JsonElement rating : call(session, "/api/rest/v2/rating/getRatings", "type", "TO_GIVE").getAsJsonArray("ratings")) {
            JsonObject r = rating.getAsJsonObject();
            if (r.getAsJsonObject("reservation").get("id").getAsInt() == idReservation) {
                call(session, "/api/rest/v2/rating/giveRating", "context", "RESERVATION", "id", String.valueOf(idReservation),
                        "key", r.get("key").getAsString(), "rate", String.valueOf(rate), "comment", comment);
            }
        }
    }

    /** Waits for the app's notification with this title and taps it; the activity showing then. */
    static Activity openNotification(Activity current, String title) throws PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 10; i++) {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                    notification.contentIntent.send();
                    return AppDriver.follow(current);
                }
            }
            current = AppDriver.follow(current);
        }
        List<String> titles = new ArrayList<>();
        shadowOf(manager).getAllNotifications().forEach(n -> titles.add(n.extras.getString(Notification.EXTRA_TITLE)));
        throw new AssertionError("no notification " + title + " in " + titles);
    }

    /** A session of the user on the server. */
    static String session(String login, String password) throws IOException {
        String session = UUID.randomUUID().toString().replace("-", "");
        call(session, "/api/rest/v2/auth/login", "login", login, "password", password);
        return session;
    }

    /** Posts the form (names and values in turn) in the session; the answer, which must be a success. */
    static JsonObject call(String session, String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(AppDriver.server().getBaseUrl() + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Cookie", "PHPSESSID=" + session);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (http.getResponseCode() != 200) {
                throw new IOException(path + ": " + answer);
            }
            return answer;
        }
    }
}
