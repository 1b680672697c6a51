/*
 * Has the fake server push each registered topic, with a payload, to user 1 while the display is
 * off. Every push's notification title is set to its topic key. Each posted notification is then
 * described by the short class name of its target activity, its extras' values in sorted key order
 * and its action titles, and that description is compared with an expected map keyed by title. A
 * position push must reach a session callback. Two Firebase messages delivered through
 * onStartCommand must start the location and geofence services with the extras taken from their
 * bodies. Finally, tapping the plain notification must lead to the home screen.
 */
package eu.quatavan.mqtt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Display;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.lib.fcm.FcmListenerService;
import eu.quatavan.lib.gms.FusedLocationService;
import eu.quatavan.lib.gms.GeofenceArea;
import eu.quatavan.lib.gms.GeofenceLocationService;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.api.MqttPositionPush;

/**
 * Each push type the app registers, sent by the server while the phone's screen is off: those
 * that notify post a system notification that opens their screen (the reservation one with
 * Accept and Decline), a position update reaches the app's listeners, and the location and
 * geofence requests start their services.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTypesTest {

    @Test
    public void eachPushTypeDoesItsJob() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launchHome();
        // Collects every message the session hands to callbacks registered for the position push
        // class.
        List<MqttMessage> positions = new ArrayList<>();
        OtoSession.getInstance().addCallback(positions::add, MqttPositionPush.class);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);

        // User 2's hash prefixes one key below; that push still goes to user 1 and is expected to
        // open the rating screen.
        String hash = MqttTopicHandler.getUserHash(2);
        // Each value is the expected description, optionally followed by a space and the JSON
        // payload to send. The copy into a TreeMap is needed because Map.ofEntries is immutable
        // and the loop puts values back.
        Map<String, String> expected = new TreeMap<>(Map.ofEntries(
                Map.entry("notification", "SplashActivity"),
                Map.entry("notification/conversation/new-message", "ConversationActivity 4 true {\"conversationUpdate\":{\"id\":4,\"type\":\"USER\",\"hash\":\"h\"}}"),
                Map.entry("notification/suggestion/new-match", "RideActivity 5 {\"hash\":\"h\",\"idRoute\":5}"),
                Map.entry("notification/reservation/new-added", "ReservationDetailsActivity 7 Decline Accept {\"reservation\":{\"id\":7,\"idRoute\":5,\"idDriver\":1,\"idPassenger\":2,\"status\":\"waiting\",\"initiator\":\"passenger\"}}"),
                Map.entry("notification/reservation/status-change", "SplashActivity {\"idReservation\":7,\"status\":\"accepted\",\"prevStatus\":\"waiting\"}"),
                Map.entry("notification/reservation/receipt", "PaymentReceiptActivity k 7 {\"key\":\"k\",\"idReservation\":7}"),
                Map.entry("notification/rating/received", "RatingListActivity"),
                Map.entry(hash + "/notification/rating/to-give", "RatingGiveActivity k 7 {\"key\":\"k\",\"idReservation\":7}"),
                Map.entry("notification/reservation/reminder", "SplashActivity"),
                Map.entry("notification/route/new-added", "SplashActivity"),
                Map.entry("notification/transaction/finished", "SplashActivity"),
                Map.entry("notification/trip/update", "SplashActivity"),
                Map.entry("user/request-position-privilege", "RequestLocationPrivilegeActivity {\"idUserTo\":2}")));
        for (Map.Entry<String, String> push : expected.entrySet()) {
            // For example, in "RideActivity 5 {...}" the brace sits at index 15, so substring(15)
            // is the payload and substring(0, 14) is "RideActivity 5", without the trailing space.
            int json = push.getValue().indexOf('{');
            // Entries without a brace are sent with an empty object, so every push carries at
            // least the notification member added next.
            JsonObject payload = json < 0 ? new JsonObject() : JsonParser.parseString(push.getValue().substring(json)).getAsJsonObject();
            // Setting the notification title to the topic key lets the loop below match each
            // posted notification to its entry.
            payload.add("notification", PushIntakeTest.notification(push.getKey()).get("notification"));
            AppDriver.server().push(1, push.getKey(), payload, false);
            // Replacing the value of a key already in the map is not a structural change to the
            // TreeMap, so the entry-set iteration goes on without a
            // ConcurrentModificationException.
            expected.put(push.getKey(), json < 0 ? push.getValue() : push.getValue().substring(0, json - 1));
        }
        // The position string holds longitude first and latitude second; the assertion below reads
        // 52.23 back as the latitude.
        AppDriver.server().push(1, "user/position-update", JsonParser.parseString(
                "{\"idUser\":2,\"bearing\":90,\"position\":\"21.01000 52.23000\",\"date\":\"2030-01-01 08:00:00\"}").getAsJsonObject(), false);
        // Stops once every expected push has posted a notification and a position has arrived, or
        // after ten rounds.
        PushIntakeTest.until(home, () -> notifications().size() == expected.size() && !positions.isEmpty());

        Map<String, String> opened = new TreeMap<>();
        for (Notification n : notifications()) {
            // The pending intent may carry a stack of intents; the last one is the activity the
            // tap actually shows.
            Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
            Intent target = intents[intents.length - 1];
            // The short class name begins with a dot, such as ".RideActivity", and removing the
            // dots leaves the bare name used in the expected values.
            StringBuilder what = new StringBuilder(target.getComponent().getShortClassName().replace(".", ""));
            // Extras are appended in TreeSet key order, so a value such as "7 Decline Accept" is
            // stable whatever order the Bundle keeps.
            if (target.getExtras() != null) new TreeSet<>(target.getExtras().keySet()).forEach(key -> what.append(' ').append(target.getExtras().get(key)));
            // Action titles come after the extras in array order; only the new-reservation push
            // expects any.
            for (int i = 0; n.actions != null && i < n.actions.length; i++) what.append(' ').append(n.actions[i].title);
            opened.put(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)), what.toString());
        }
        assertEquals(expected, opened);
        assertEquals(52.23, ((MqttPositionPush) positions.get(0)).position.latitude, 1e-6);

        // Firebase brings the requests for the position and to register geofences
        Application app = RuntimeEnvironment.getApplication();
        // A created service instance lets the test call onStartCommand directly with a chosen
        // intent and start id.
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        String topic = "quatavan/" + MqttTopicHandler.getUserHash(1) + "/user/";
        fcm.onStartCommand(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("topic", topic + "request-position")
                .putExtra("body", "{\"push\":{\"id\":900,\"needsConfirm\":false},\"publishTopic\":\"quatavan/pozycja\",\"runForSecs\":60}"), 0, 1);
        fcm.onStartCommand(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("topic", topic + "geofence/register")
                .putExtra("body", "{\"push\":{\"id\":901,\"needsConfirm\":false},\"areas\":[{\"id\":1,\"identifier\":\"biuro\",\"radius\":100}]}"), 0, 2);
        // Waits in real time, up to 200 checks 100 ms apart (20 seconds), until both service
        // starts are recorded.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (int i = 0; i < 200 && started.size() < 2; i++) {
            Thread.sleep(100);
            started = shadowOf(app).getAllStartedServices();
        }
        shadowOf(app).clearStartedServices();
        // The position request was delivered first, so its service is expected at index 0 and the
        // geofence service at index 1.
        assertEquals(FusedLocationService.class.getName(), started.get(0).getComponent().getClassName());
        // The user id must be 1, the owner of the topic hash, and the publish topic must be copied
        // from the body's publishTopic.
        assertEquals(List.of(1, "quatavan/pozycja"), List.of(started.get(0).getIntExtra(FusedLocationService.USER_ID, 0),
                started.get(0).getStringExtra(FusedLocationService.PUBLISH_TOPIC)));
        assertEquals(GeofenceLocationService.class.getName(), started.get(1).getComponent().getClassName());
        GeofenceArea area = started.get(1).<GeofenceArea>getParcelableArrayListExtra(GeofenceLocationService.KEY_REGISTER_GEOFENCES).get(0);
        assertEquals("biuro", area.identifier);

        // a tap on the plain notification starts the app
        Notification plain = notifications().stream().filter(n -> "notification".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
        // The plain notification targets the splash screen; for a logged-in user, following it
        // must end on home.
        plain.contentIntent.send();
        assertEquals(HomeActivity.class, AppDriver.follow(home).getClass());
    }

    /**
     * Returns every notification posted through the shadow manager, in the order that manager
     * reports them.
     */
    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
