/*
 * Plays the driver, who answers reservations from system notifications while another device books
 * as Anna. Each request the server pushes becomes a notification in the Robolectric notification
 * manager, with decline at action 0 and accept at action 1. Sending accept's PendingIntent settles
 * the reservation without opening a screen, and the content intent opens the details, where the
 * driver declines. A raw MQTT client records the status pushes sent to the passenger. The second
 * test books for two passengers on the same day to check that each notification's actions act on
 * their own reservation.
 */
package eu.quatavan.model.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonArray;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.model.ride.RideDayTest;
import eu.quatavan.mqtt.MqttTopicHandler;

/**
 * The driver's side: a passenger's reservation arrives as a notification; its Accept action accepts
 * it without opening the app, and a tap opens its details, where the driver declines the next one.
 * The passenger is told each answer by a push; a request cancelled meanwhile is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationDecisionsTest {

    @Test
    public void driverAcceptsFromTheNotificationAndDeclinesInTheDetails() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The ride is offered from another device before the app starts, so the app only learns of
        // the reservations by push.
        int idRoute = new OtherDevice("jan.kowalski@example.com", "haslo123").offerRide(null, 127, 3);
        List<String> passengerPushes = new ArrayList<>();
        MqttClient passenger = new MqttClient("tcp://127.0.0.1:" + AppDriver.BROKER_PORT, "passenger", new MemoryPersistence());
        passenger.connect();
        // The topic uses the hash of user 2, Anna's id, so the recorded pushes are the answers
        // meant for her.
        passenger.subscribe("quatavan/" + MqttTopicHandler.getUserHash(2) + "/notification/reservation/status-change",
                (topic, message) -> passengerPushes.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        OtherDevice anna = new OtherDevice("anna.nowak@example.com", "haslo456");

        anna.call("/api/rest/v2/reservation/reserve", "idRoute", String.valueOf(idRoute), "dateType", "set", "date", tomorrow.toString(), "rooms", "1");
        AppDriver.follow(home);
        Notification request = notifications().get(0);
        assertEquals("Nowa rezerwacja", request.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(home.getString(R.string.decline), request.actions[0].title.toString());
        assertEquals(home.getString(R.string.accept), request.actions[1].title.toString());
        // Sending the accept action's PendingIntent acts as the driver without any activity; after
        // follow the reservation is accepted and its notification is gone.
        request.actions[1].actionIntent.send();
        AppDriver.follow(home);
        assertEquals("accepted", reservations().get(0).getAsJsonObject().get("status").getAsString());
        assertTrue(notifications().isEmpty());

        // A second request, for the next day and two rooms, gets a notification of its own.
        anna.call("/api/rest/v2/reservation/reserve", "idRoute", String.valueOf(idRoute), "dateType", "set", "date", tomorrow.plusDays(1).toString(), "rooms", "2");
        AppDriver.follow(home);
        // Tapping the notification's body opens the reservation's details; follow returns that new
        // activity.
        notifications().get(0).contentIntent.send();
        Activity details = AppDriver.follow(home);
        assertEquals(ReservationDetailsActivity.class, details.getClass());
        assertTrue(AppDriver.texts(details).contains("Anna N. wants to ride with you. Please confirm."));
        // In the details, btn_cancel declines the request; the stored status becomes declined and
        // the accept button is hidden.
        AppDriver.tap(details, R.id.btn_cancel);
        assertEquals("declined", reservations().get(1).getAsJsonObject().get("status").getAsString());
        assertTrue(AppDriver.texts(details).contains(details.getString(R.string.reservation_status_declined, "Jan K.")));
        assertFalse(details.findViewById(R.id.btn_accept).isShown());

        // The passenger got exactly one push per answer, in the order given: accepted, then
        // declined.
        assertEquals(2, passengerPushes.size());
        assertTrue(passengerPushes.get(0).contains("\"status\":\"accepted\""));
        assertTrue(passengerPushes.get(1).contains("\"status\":\"declined\""));
        passenger.disconnect();

        // a request the passenger has cancelled meanwhile: the action's notification tells the server's refusal
        int id = anna.call("/api/rest/v2/reservation/reserve", "idRoute", String.valueOf(idRoute), "dateType", "set",
                "date", tomorrow.plusDays(2).toString(), "rooms", "1").get("idReservation").getAsInt();
        AppDriver.follow(home);
        // Anna cancels this request before the driver answers, so the notification still offers an
        // action for a reservation that no longer waits.
        anna.call("/api/rest/v2/reservation/manage?act=cancel", "idReservation", String.valueOf(id), "who", "passenger");
        AppDriver.follow(home);
        // Other notifications may lack actions, so the request's notification is found as the one
        // that has them.
        notifications().stream().filter(n -> n.actions != null).findFirst().get().actions[1].actionIntent.send();
        AppDriver.follow(home);
        // The refusal comes back as a new notification titled with the app's error string and
        // carrying the server's message; the stored status stays passengerCancelled.
        Notification refused = notifications().stream().filter(n -> home.getString(R.string._an_error_occurred)
                .equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("This reservation is not waiting for your answer", refused.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("passengerCancelled", reservations().get(2).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void eachNotificationsActionsActOnItsOwnReservation() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        int idRoute = new OtherDevice("jan.kowalski@example.com", "haslo123").offerRide(null, 127, 3);
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        // Two passengers book the same ride for the same day one after the other, so both
        // notifications are shown at once.
        int older = new OtherDevice("anna.nowak@example.com", "haslo456").call("/api/rest/v2/reservation/reserve", "idRoute",
                String.valueOf(idRoute), "dateType", "set", "date", tomorrow.toString(), "rooms", "1").get("idReservation").getAsInt();
        AppDriver.follow(home);
        int newer = new OtherDevice("ewa.wisniewska@example.com", "haslo789").call("/api/rest/v2/reservation/reserve", "idRoute",
                String.valueOf(idRoute), "dateType", "set", "date", tomorrow.toString(), "rooms", "1").get("idReservation").getAsInt();
        AppDriver.follow(home);
        assertEquals(2, notifications().size());

        // Accept on Anna's notification and decline on Ewa's; if the actions pointed at one shared
        // reservation, the two stored statuses below would not differ.
        notification("Anna N.").actions[1].actionIntent.send();
        AppDriver.follow(home);
        notification("Ewa W.").actions[0].actionIntent.send();
        AppDriver.follow(home);
        assertEquals("accepted", RideDayTest.stored("reservations", older).get("status").getAsString());
        assertEquals("declined", RideDayTest.stored("reservations", newer).get("status").getAsString());
        assertTrue(notifications().isEmpty());
    }

    private static Notification notification(String passenger) {
        // Finds a notification by the passenger name at the start of its text; get() fails the
        // test if none matches.
        return notifications().stream().filter(n -> n.extras.getString(Notification.EXTRA_TEXT).startsWith(passenger)).findFirst().get();
    }

    private static List<Notification> notifications() {
        // The shadow of the system notification manager lists what the app has posted.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static JsonArray reservations() throws Exception {
        // The server's stored reservations, which the tests index by the order in which they were
        // made.
        return AppDriver.server().stored().getAsJsonArray("reservations");
    }
}
