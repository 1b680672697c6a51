package eu.quatavan.mqtt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.quatavan.AppDriver;
import eu.quatavan.lib.fcm.FcmListenerService;

/**
 * Pushes reach their type from the broker and from Firebase alike: one that asks for it is
 * confirmed to the server, one whose id was seen before (by either way) is dropped, and Firebase
 * messages sent to an FCM topic or on a topic no push type parses are left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class PushIntakeTest {

    @Test
    public void pushesFromBrokerAndFirebaseAreConfirmedOnceAndHandedToTheirType() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launchHome();
        String topic = "quatavan/" + MqttTopicHandler.getUserHash(1) + "/notification";

        int id = AppDriver.server().push(1, "notification", notification("Nowa funkcja"), true);
        until(home, () -> !titles().isEmpty());
        assertEquals(List.of("Nowa funkcja"), titles());
        JsonObject push = AppDriver.server().stored().getAsJsonArray("pushes").get(0).getAsJsonObject();
        assertEquals(true, push.get("confirmed").getAsBoolean());

        // the broker delivers it again, then Firebase does
        String again = "{\"push\":{\"id\":" + id + ",\"needsConfirm\":false,\"dtExpire\":null},"
                + notification("Nowa funkcja").toString().substring(1);
        MqttClient backend = new MqttClient("tcp://127.0.0.1:" + AppDriver.BROKER_PORT, "backend", new MemoryPersistence());
        backend.connect();
        backend.publish(topic, again.getBytes(StandardCharsets.UTF_8), 1, false);
        backend.disconnect();
        fcm(null, topic, again);
        AppDriver.follow(home);
        assertEquals(List.of("Nowa funkcja"), titles());

        // sent to an FCM topic, on a topic of another prefix, then one to handle, whose confirmation
        // the server refuses (it never sent it): one after another
        fcm("/topics/wszyscy", topic, again.replace("\"id\":" + id, "\"id\":501").replace("Nowa funkcja", "Temat FCM"));
        fcm(null, "obcy/" + MqttTopicHandler.getUserHash(1) + "/notification", again.replace("\"id\":" + id, "\"id\":502"));
        fcm(null, topic, again.replace("\"id\":" + id, "\"id\":500").replace("false,\"dtExpire", "true,\"dtExpire").replace("Nowa funkcja", "Przez Firebase"));
        until(home, () -> titles().size() > 1);
        assertEquals(List.of("Nowa funkcja", "Przez Firebase"), titles());
    }

    /** Runs the app until the condition holds (a push travels by the broker or a thread), at most ten times. */
    static void until(Activity activity, BooleanSupplier condition) {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            AppDriver.follow(activity);
        }
    }

    static JsonObject notification(String title) {
        return JsonParser.parseString("{\"notification\":{\"id\":1,\"title\":\"" + title
                + "\",\"text\":\"Sprawdź, co nowego.\",\"vibrate\":false,\"ongoing\":false}}").getAsJsonObject();
    }

    /** A Firebase data message with the topic and body, as Firebase starts the app's service. */
    private static void fcm(String from, String topic, String body) {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, FcmListenerService.class)
                .putExtra("from", from).putExtra("topic", topic).putExtra("body", body));
    }

    /** The titles of the system notifications the app has posted, sorted: Android lists them in no set order. */
    static List<String> titles() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        }
        titles.sort(null);
        return titles;
    }
}
