/*
 * Plays the passenger during one reservation, with the driver and the reservation set up from
 * other devices through the server. A raw MQTT client subscribes to the driver's status-change
 * topic to record what the server pushes to him. Anna searches, opens the ride and sees it
 * waiting; when Jan accepts through the server, the open screen updates after follow. She then
 * cancels from the reservation details through the toolbar action and its dialog, and the test
 * checks the dialog message, the stored status and the driver's push.
 */
package eu.quatavan.model.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.model.route.SearchTest;
import eu.quatavan.mqtt.MqttTopicHandler;

/**
 * The passenger's side of a reservation: the driver's answer arrives by push while the ride is
 * open, and the passenger cancels from the reservation's details; the driver is told by a push.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationCancelTest {

    @Test
    public void passengerSeesTheDriverAcceptThenCancels() throws Exception {
        OtherDevice jan = new OtherDevice("jan.kowalski@example.com", "haslo123");
        int idRoute = jan.offerRide(LocalDate.now().plusDays(1), null, 3);
        // Anna reserves from another device before the app opens, so this is the first
        // reservation, the id 1 that Jan accepts below.
        new OtherDevice("anna.nowak@example.com", "haslo456").call("/api/rest/v2/reservation/reserve", "idRoute", String.valueOf(idRoute),
                "dateType", "set", "date", LocalDate.now().plusDays(1).toString(), "rooms", "1");
        List<String> driverPushes = new ArrayList<>();
        MqttClient driver = new MqttClient("tcp://127.0.0.1:" + AppDriver.BROKER_PORT, "driver", new MemoryPersistence());
        driver.connect();
        // The driver's topic is built from the hash of user 1, Jan's id, so the pushes recorded
        // are those meant for him.
        driver.subscribe("quatavan/" + MqttTopicHandler.getUserHash(1) + "/notification/reservation/status-change",
                (topic, message) -> driverPushes.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

        Activity search = SearchTest.search("anna.nowak@example.com", "haslo456", "Warsz", "Legion");
        // The first search result is Jan's ride for tomorrow, the only one offered in this test.
        Activity ride = AppDriver.tap(search, search.<ViewGroup>findViewById(R.id.recycler_view).getChildAt(0));
        TextView state = ride.findViewById(R.id.route_details_res_passenger_text);
        assertEquals(ride.getString(R.string.reservation_set_waiting_for_driver), state.getText().toString());

        jan.call("/api/rest/v2/reservation/manage?act=accept", "idReservation", "1");
        // The acceptance reaches the open ride screen without user action; follow lets it arrive
        // before the status text is read.
        AppDriver.follow(ride);
        assertEquals(ride.getString(R.string.reservation_going_with, "Jan K."), state.getText().toString());

        Activity details = AppDriver.tap(ride, R.id.route_details_res_passenger_btn);
        assertEquals(ReservationDetailsActivity.class, details.getClass());
        assertTrue(AppDriver.texts(details).contains(details.getString(R.string.reservation_accepted)));
        // The legend must not contain the marker text checked here.
        assertFalse(details.<TextView>findViewById(R.id.legend).getText().toString().contains("{typcn-minus"));
        Menu menu = details.<Toolbar>findViewById(R.id.toolbar).getMenu();
        assertTrue(menu.findItem(R.id.action_reservation_cancel).isVisible());
        // The cancel item only opens a confirmation dialog; the positive button confirms it, and
        // follow lets the request and its answer finish.
        menu.performIdentifierAction(R.id.action_reservation_cancel, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.follow(details);

        assertTrue(AppDriver.dialogTexts().contains(details.getString(R.string.conversation_cancel_success)));
        assertEquals("passengerCancelled", AppDriver.server().stored().getAsJsonArray("reservations").get(0).getAsJsonObject()
                .get("status").getAsString());
        // The recorded pushes are the failure message, so a missing or different push shows what
        // did arrive.
        assertTrue(driverPushes.toString(), driverPushes.get(0).contains("\"status\":\"passengerCancelled\""));
        driver.disconnect();
    }
}
