/*
 * Posts URL-encoded forms to the local replacement server as a second client, so tests can create
 * server data such as routes and subscriptions. Each instance makes up its own random session id
 * and sends it as a PHPSESSID cookie with every call. The constructor logs in first, so later
 * calls on the same instance run as that user. An answer other than 200 becomes an IOException
 * carrying the path and the body.
 */
package eu.quatavan.older;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

/** Calls the replacement server as another user's device does, to create data for a test. */
final class ServerCalls {

    /**
     * Holds 32 hex digits from a random UUID with the dashes removed. The value is fixed for the
     * instance's life and ties every call to one server session.
     */
    private final String mSession = UUID.randomUUID().toString().replace("-", "");

    /** A session of this user, logged in. */
    ServerCalls(String email, String password) throws IOException {
        // Logging in inside the constructor puts the login before any call on the instance; a
        // failed login throws from the constructor.
        call("/api/rest/v2/auth/login", "login", email, "password", password);
    }

    /** Adds a one-off trip tomorrow, 08:00-11:00, from Warsaw to Cracow; returns the server's answer. */
    String addRouteWarsawCracow(String type) throws IOException {
        // The date is worked out at call time as tomorrow in the default zone, in yyyy-MM-dd form.
        // Points are sent as longitude, then latitude.
        return call("/api/rest/v2/route/add-route",
                "gis[from][result]", "Warszawa, Polska", "gis[from][point]", "21.01 52.23",
                "gis[to][result]", "Kraków, Polska", "gis[to][point]", "19.94 50.06",
                "gis[distance]", "290000", "gis[duration]", "10800", "type", type, "dateType", "set",
                "date", LocalDate.now().plusDays(1).toString(), "tStart", "08:00", "tEnd", "11:00",
                "rooms", "3", "price", "40");
    }

    /** POSTs the form (name, value, ...) to the path; returns the answer's body. */
    String call(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        // The form holds name, value pairs, so the loop steps by two; an odd length throws
        // ArrayIndexOutOfBoundsException. For example, ("a", "x y") gives a=x+y.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Cookie", "PHPSESSID=" + mSession);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For codes of 400 and above the body is in the error stream, where getInputStream would
        // throw. Reading either stream lets the exception below carry the server's message.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only 200 passes; any other code, 201 included, throws with the path and body as the
            // message.
            if (connection.getResponseCode() != 200) throw new IOException(path + ": " + answer);
            return answer;
        }
    }
}
