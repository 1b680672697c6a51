/*
 * Checks that launching with stored credentials reaches the home and that, by then, the MQTT
 * service has announced a CONNECTED status in one of its status broadcasts.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import eu.quatavan.mqtt.service.MqttService;

/** After login the app's MQTT service connects to the broker that boot named. */
@RunWith(RobolectricTestRunner.class)
public class MqttConnectionTest {

    @Test
    public void mqttServiceConnectsAfterLogin() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");

        assertEquals(HomeActivity.class, AppDriver.launch().getClass());

        List<String> statuses = new ArrayList<>();
        // Robolectric records every broadcast the application sent, so the status broadcasts can
        // be read after launch returns.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MqttService.ACTION_STATUS.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra("eu.quatavan.mqtt.STATUS_STATUS"));
            }
        }
        // The status only has to appear somewhere in the list, so earlier statuses before
        // CONNECTED do not fail the test; the list is printed if it does.
        assertTrue(statuses.toString(), statuses.contains(MqttService.ConnectionStatus.CONNECTED.name()));
    }
}
