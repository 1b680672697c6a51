package eu.quatavan.mqtt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;
import java.util.stream.Collectors;

import eu.quatavan.AppDriver;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.service.MqttService;

/**
 * When the device starts, the MQTT service starts again for the logged-in user; without a network it
 * waits, and it connects when the network comes back. For a logged-out user neither starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BootNetworkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowConnectivityManager connectivity = shadowOf(manager);

    @Test
    public void bootAndNetworkStartMqttForALoggedInUserOnly() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        NetworkInfo network = manager.getActiveNetworkInfo();

        // the device shuts down (Android stops the service) and starts again without a network
        app.stopService(new Intent(app, MqttService.class));
        AppDriver.follow(home);
        connectivity.setActiveNetworkInfo(null);
        int seen = statuses().size();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.follow(home);
        assertEquals(List.of("WAITING_FOR_NETWORK"), statuses().subList(seen, statuses().size()));

        seen = statuses().size();
        networkBack(network, home);
        assertEquals(List.of("CONNECTING", "CONNECTED"), statuses().subList(seen, statuses().size()));

        // as the profile's logout button does
        OtoSession.getInstance().logout(null);
        AppDriver.follow(home);
        seen = statuses().size();
        connectivity.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        networkBack(network, home);
        assertEquals(List.of(), statuses().subList(seen, statuses().size()));
    }

    private void networkBack(NetworkInfo network, Activity current) {
        connectivity.setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.follow(current);
    }

    /** The MQTT service's statuses that tell of a start (a stop's DISCONNECTED comes from its own thread, late). */
    private List<String> statuses() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> MqttService.ACTION_STATUS.equals(intent.getAction()))
                .map(intent -> intent.getStringExtra("eu.quatavan.mqtt.STATUS_STATUS"))
                .filter(status -> !status.equals(MqttService.ConnectionStatus.DISCONNECTED.name()))
                .collect(Collectors.toList());
    }
}
