/*
 * Drives a whole position-sharing exchange between a passenger's device and the app running as the
 * driver. A request-position call from the passenger's device makes a notification appear, and
 * tapping it opens the privilege screen. The driver first cancels, then a second pushed request is
 * accepted and the location permissions are granted. A simulated GPS fix is then expected on the
 * MQTT topic the server names, and the server's answer to the passenger must reflect it. Both
 * notification steps go through openNotification, which clears every notification so that the
 * second wait only sees the new push.
 */
package eu.quatavan.model.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.RequestLocationPrivilegeActivity;

/**
 * The driver of today's ride shares his position with his passenger: her ask reaches his phone as
 * a notification, which opens the screen where he declines; asked again, he agrees and gives the
 * app the location permission; then his phone, asked for its position, takes it from Android's
 * location, sends it to the server and publishes it on the ride's topic, and she gets it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionSharingTest {

    /**
     * Robolectric's application; it supplies the notification and location system services and the
     * shadow used to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void driverDeclinesThenSharesHisPosition() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launchHome();
        OtherDevice anna = new OtherDevice("anna.nowak@example.com", "haslo456");
        int route = RidePositionTest.rideWithAnnaToday(new OtherDevice("jan.kowalski@example.com", "haslo123"), anna);

        // Before the driver has answered, the server reports the request as waiting; the same call
        // is repeated later to read each new status.
        assertEquals("waiting", askForPosition(anna, route).get("status").getAsString());
        Activity privilege = openNotification(home);
        assertEquals(RequestLocationPrivilegeActivity.class, privilege.getClass());
        assertTrue(AppDriver.texts(privilege).containsAll(List.of("Allow your passengers to see your location during the trip",
                "To share your location with passengers, allow the app to access your location.", "Allow access")));
        // Cancelling leads back to home, and only after that does the server answer declined.
        assertEquals(HomeActivity.class, AppDriver.tap(privilege, R.id.btn_cancel).getClass());
        assertEquals("declined", askForPosition(anna, route).get("status").getAsString());

        // asked again, he agrees and lets the app see his location
        AppDriver.server().push(1, "user/request-position-privilege", JsonParser.parseString("{\"idUserTo\":2,\"notification\":"
                + "{\"title\":\"Udostępnij położenie\",\"text\":\"Anna N. chce widzieć, gdzie jesteś\",\"vibrate\":true,\"ongoing\":false}}").getAsJsonObject(), false);
        // A fresh push with the same title is sent to user 1, which is the driver's id, as the
        // published idUser shows further down; accepting on the reopened screen starts the
        // permission request.
        Activity ask = AppDriver.tap(openNotification(home), R.id.btn_accept);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertEquals(List.of(permissions), List.of(shadowOf(ask).getLastRequestedPermission().requestedPermissions));
        // Robolectric does not grant permissions by itself, so they are granted on the shadow
        // application and the result callback is invoked by hand, reusing the recorded request
        // code so the activity recognises it as its own request.
        shadowOf(app).grantPermissions(permissions);
        ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(HomeActivity.class, AppDriver.follow(ask).getClass());
        assertEquals("accepted", AppDriver.server().stored().getAsJsonArray("positions").get(0).getAsJsonObject().get("privilege").getAsString());

        // his phone is asked for its position, sends it and publishes it on the ride's topic
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2);
        fix.setLongitude(21.0);
        fix.setBearing(45);
        fix.setTime(System.currentTimeMillis());
        // The fix is latitude 52.2, longitude 21.0 and bearing 45; the published text gives
        // longitude first, so it reads "21.0 52.2" with bearing "45.0".
        location.simulateLocation(fix);
        List<String> published = new ArrayList<>();
        // A separate MQTT client plays the passenger's phone, connecting to the local broker on
        // AppDriver.BROKER_PORT; its in-memory persistence keeps nothing on disk.
        MqttClient passenger = new MqttClient("tcp://127.0.0.1:" + AppDriver.BROKER_PORT, "passenger", new MemoryPersistence());
        passenger.connect();
        // The topic comes from the server's answer to a new position request, and each payload is
        // decoded as UTF-8 into the list that until polls.
        passenger.subscribe(askForPosition(anna, route).get("topic").getAsString(),
                (topic, message) -> published.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        RideDayTest.until(home, () -> !published.isEmpty());
        passenger.disconnect();
        JsonObject position = JsonParser.parseString(published.get(0)).getAsJsonObject();
        assertEquals(List.of("1", "21.0 52.2", "45.0"), List.of(position.get("idUser").getAsString(),
                position.get("position").getAsString(), position.get("bearing").getAsString()));
        JsonObject answer = askForPosition(anna, route);
        // The server reports the same point with five decimals, still longitude first: 21.0 and
        // 52.2 become "21.00000 52.20000".
        assertEquals(List.of("fine", "21.00000 52.20000"), List.of(answer.get("status").getAsString(), answer.get("position").getAsString()));
    }

    /**
     * Calls the server as the given passenger device and returns its JSON answer for the route.
     */
    private static JsonObject askForPosition(OtherDevice passenger, int route) throws Exception {
        return passenger.call("/api/rest/v2/user/requestPosition?idRoute=" + route);
    }

    /** Taps the request's notification once it shows (not the booking's); returns the screen it opens. */
    private Activity openNotification(Activity home) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        RideDayTest.until(home, () -> request(manager) != null);
        // cancelAll runs after the tap so the notification just opened cannot be found again; a
        // later call therefore waits for a newly pushed request.
        request(manager).contentIntent.send();
        manager.cancelAll();
        return AppDriver.follow(home);
    }

    /**
     * Picks the first notification with the position request's title and returns null if there is
     * none, which keeps until polling.
     */
    private static Notification request(NotificationManager manager) {
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Udostępnij położenie".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }
}
