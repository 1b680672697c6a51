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

import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.mqtt.service.MqttService;
import eu.quatavan.util.OtoSecurity;

/** After login the app's MQTT service connects to the broker that boot named. */
@RunWith(RobolectricTestRunner.class)
public class MqttConnectionTest {

    @Test
    public void mqttServiceConnectsAfterLogin() throws Exception {
        OtoPreferences preferences = OtoPreferences.getInstance();
        preferences.setWalkthroughSeen(true);
        OtoPreferences.User user = preferences.getUser();
        user.email = "jan.kowalski@example.com";
        user.passwordHash = OtoSecurity.sha1("haslo123");
        user.autologin = true;
        user.save();

        assertEquals(HomeActivity.class, AppDriver.launch().getClass());

        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MqttService.ACTION_STATUS.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra("eu.quatavan.mqtt.STATUS_STATUS"));
            }
        }
        assertTrue(statuses.toString(), statuses.contains(MqttService.ConnectionStatus.CONNECTED.name()));
    }
}
