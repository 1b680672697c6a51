package eu.quatavan.mqtt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.model.notification.NotificationStorage;
import eu.quatavan.model.notification.NotificationsManager;

/**
 * A push the broker delivers on the logged-in user's topic reaches the app's listeners: a
 * user/new-notification push makes the app fetch the user's unread notifications again and tell the
 * unread-count listeners (the menu badge) the new amount; a push whose dtExpire has passed is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttPushTest {

    @Test
    public void newNotificationPushRefetchesUnreadNotificationsUnlessExpired() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        NotificationsManager notifications = NotificationsManager.getInstance();
        List<Integer> amounts = new ArrayList<>();
        notifications.addAmountCallback(amounts::add);

        // jan is user 1; "quatavan" is the topic prefix the replacement server's boot names.
        String topic = "quatavan/" + MqttTopicHandler.getUserHash(1) + "/user/new-notification";
        MqttClient backend = new MqttClient("tcp://127.0.0.1:" + AppDriver.BROKER_PORT, "backend", new MemoryPersistence());
        backend.connect();
        try {
            backend.publish(topic, push(100, "\"2000-01-01 00:00:00\""), 1, false);
            AppDriver.follow(home);
            assertEquals("an expired push is dropped", List.of(), amounts);

            AppDriver.server().push(1, "user/new-notification", new JsonObject(), false);
            AppDriver.follow(home);
            // the server holds one unread notification for jan (seed.json: id 1)
            assertEquals(List.of(1), amounts);
            assertEquals(1, notifications.get(NotificationStorage.Type.UNREAD).get(0).id);
        } finally {
            backend.disconnect();
        }
    }

    private static byte[] push(int id, String dtExpire) {
        return ("{\"push\":{\"id\":" + id + ",\"needsConfirm\":false,\"dtExpire\":" + dtExpire + "}}")
                .getBytes(StandardCharsets.UTF_8);
    }
}
