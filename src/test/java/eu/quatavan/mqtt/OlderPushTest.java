/*
 * Checks the older push handler in two ways. First it logs in a seeded user, turns the simulated
 * display off and publishes a reservation push through a local MQTT client to the broker the app
 * listens on. After the app has run its pending work, exactly one system notification with that
 * push's title must be posted. Then it calls MqttPushHandler.handle directly with a topic and
 * payload bytes for each of four topic suffixes, casts the result to the expected push class and
 * checks one parsed field. Topics with an extra segment or a different first segment must yield
 * null.
 */
package eu.quatavan.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Display;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.model.reservations.api.Reservation;
import eu.quatavan.mqtt.api.MqttConversationUpdatePush;
import eu.quatavan.mqtt.api.MqttReservationPush;
import eu.quatavan.mqtt.api.MqttRouteChange;
import eu.quatavan.mqtt.api.MqttSubscribeStatusChange;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The older pushes: a push the broker delivers on one of the older topics of the logged-in user is
 * parsed by the older push handler into its class and notifies the user whose screen is off; each
 * older topic gives its class with its payload, other topics none.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderPushTest {

    /**
     * Holds JSON members without the outer braces, so payload can join them with a body into one
     * object; the %d takes the push id and the %s takes the notification title.
     */
    private static final String ENVELOPE = "\"push\":{\"id\":%d,\"needsConfirm\":false,\"dtExpire\":null},"
            + "\"notification\":{\"title\":\"%s\",\"text\":\"Anna N.: Warszawa - Kraków\"}";

    @Test
    public void olderPushesAreParsedIntoTheirClassesAndNotify() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        // Reaching the home screen shows that the stored login was accepted, which the user-hash
        // topics below depend on.
        assertEquals(HomeActivity.class, home.getClass());
        // the phone lies with its screen off
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        // jan is user 1; "quatavan" is the topic prefix the replacement server's boot names
        String user = "quatavan/" + MqttPushHandler.getUserHash(1) + "/notification/";
        // A separate client stands in for the server side; the in-memory persistence keeps nothing
        // on disk between runs.
        MqttClient backend = new MqttClient("tcp://127.0.0.1:" + AppDriver.BROKER_PORT, "backend", new MemoryPersistence());
        backend.connect();
        // The finally block disconnects the publishing client even when follow or publish throws.
        try {
            backend.publish(user + "reservation", payload(501, "Nowa rezerwacja", "\"reservation\":{\"idReservation\":7,\"status\":\"waiting\"}"), 1, false);
            // Lets the app process the delivered message on its main looper before the
            // notifications are read.
            AppDriver.follow(home);
        } finally {
            backend.disconnect();
        }
        List<Notification> shown = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is expected because only the reservation push went through the
        // broker; the later handle calls are not expected to post anything.
        assertEquals(1, shown.size());
        assertEquals("Nowa rezerwacja", shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        // Calling handle directly skips the broker; a wrong result class fails here with a
        // ClassCastException rather than at an assertion.
        MqttReservationPush reservation = (MqttReservationPush) MqttPushHandler.handle(user + "reservation",
                payload(502, "Rezerwacja", "\"reservation\":{\"idReservation\":7,\"status\":\"accepted\"}"));
        // The lower-case status string in the body must map onto the ACCEPTED enum constant.
        assertEquals(Reservation.ReservationStatus.ACCEPTED, reservation.reservation.status);
        MqttConversationUpdatePush conversation = (MqttConversationUpdatePush) MqttPushHandler.handle(user + "conversation-update",
                payload(503, "Wiadomość", "\"conversationUpdate\":{\"id\":3,\"type\":\"message\"}"));
        assertEquals(3, conversation.conversationUpdate.id);
        MqttRouteChange cancelled = (MqttRouteChange) MqttPushHandler.handle(user + "route-cancelled",
                payload(504, "Przejazd odwołany", "\"intentContext\":{\"idRoute\":5,\"from\":\"Warszawa\",\"to\":\"Kraków\"}"));
        assertEquals(5, cancelled.intentContext.idRoute);
        MqttSubscribeStatusChange followed = (MqttSubscribeStatusChange) MqttPushHandler.handle(user + "subscribe-status-change",
                payload(505, "Obserwujesz przejazd", "\"subscription\":{\"idRoute\":5,\"idUser\":2,\"status\":\"active\"}"));
        assertEquals(MqttSubscribeStatusChange.SubscribeStatus.ACTIVE, followed.subscription.status);
        // One extra path segment after a known suffix gives null, so the whole suffix must match.
        assertNull(MqttPushHandler.handle(user + "reservation/other", payload(506, "x", "\"a\":1")));
        // The same user hash and suffix under a different first segment also give null, so the
        // prefix is part of the match.
        assertNull(MqttPushHandler.handle("otodojazd/" + MqttPushHandler.getUserHash(1) + "/notification/reservation", payload(507, "x", "\"a\":1")));
    }

    /**
     * For example, payload(501, "Nowa rezerwacja", body) yields
     * {"push":{"id":501,...},"notification":{"title":"Nowa rezerwacja",...},<body>}. The title is
     * inserted without escaping, so it must not contain a double quote.
     */
    private static byte[] payload(int id, String title, String body) {
        return ("{" + String.format(ENVELOPE, id, title) + "," + body + "}").getBytes(StandardCharsets.UTF_8);
    }
}
