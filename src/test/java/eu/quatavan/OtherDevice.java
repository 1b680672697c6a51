package eu.quatavan;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.UUID;

import eu.quatavan.util.OtoSecurity;

/**
 * Another user's device, as the tests need one beside the app: logs in to the replacement server
 * over HTTP with its own session and calls the server's own endpoints (a driver publishing a ride,
 * a passenger reserving a seat).
 */
public final class OtherDevice {

    /** Piaseczno → Warszawa → Legionowo, as the maps replacement lays it out. */
    static final String[] WAY = {"Piaseczno, Polska", "21.0239 52.0814", "Legionowo, Polska", "20.9261 52.401",
            "21.0239 52.0814,21.0122 52.2297,20.9261 52.401", "36400", "2620"};

    private final String mSession = UUID.randomUUID().toString().replace("-", "");

    /** A device on which no one has logged in. */
    OtherDevice() {
    }

    public OtherDevice(String email, String password) throws IOException {
        login(email, password);
    }

    /** A new user, who registers with the server first. */
    public static OtherDevice register(String name, String surname, String email, String password) throws IOException {
        OtherDevice device = new OtherDevice();
        device.call("/api/rest/v2/auth/register", "name", name, "surname", surname, "email", email, "password", password);
        device.login(email, password);
        return device;
    }

    private void login(String email, String password) throws IOException {
        call("/api/rest/v2/auth/login", "login", email, "password", OtoSecurity.sha1(password), "passwordType", "hashed");
    }

    /**
     * Publishes a ride on WAY with the seats at 20 zł, leaving at 08:00, on a date ("set") or on
     * days (bit 0 = Monday, "periodic"); returns the route's id.
     */
    public int offerRide(LocalDate date, Integer days, int seats) throws IOException {
        JsonObject added = call("/api/rest/v2/route/add-route",
                "gis[from][result]", WAY[0], "gis[from][point]", WAY[1], "gis[to][result]", WAY[2], "gis[to][point]", WAY[3],
                "gis[pline]", WAY[4], "gis[distance]", WAY[5], "gis[duration]", WAY[6], "type", "vehicle",
                "dateType", date != null ? "set" : "periodic", date != null ? "date" : "days", date != null ? date.toString() : days.toString(),
                "tStart", "08:00:00", "tEnd", "08:44:00", "timeBase", "tStart", "rooms", String.valueOf(seats), "price", "20",
                "description", "Jadę przez centrum").getAsJsonObject("added");
        return Integer.parseInt(added.keySet().iterator().next());
    }

    /** Posts the form (name, value, ...) to the path; the answer, which must be a success. */
    public JsonObject call(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(AppDriver.server().getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Cookie", "PHPSESSID=" + mSession);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200) {
                throw new AssertionError(path + " -> " + status + " " + answer);
            }
            return JsonParser.parseString(answer).getAsJsonObject();
        }
    }
}
