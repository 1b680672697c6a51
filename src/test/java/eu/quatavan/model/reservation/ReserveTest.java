/*
 * Books a seat as Anna and checks both the accepted request and the refused one. Jan offers two
 * rides through the server, and the later one is filled first by Piotr's reservation, which Jan
 * accepts. A raw MQTT client records the driver's new-reservation pushes. Anna searches, opens the
 * first ride, checks the booking summary before and after the screen is recreated, sends the
 * request and the test checks the stored reservation and the push. She then opens the second ride,
 * whose booking is refused with the server's message.
 */
package eu.quatavan.model.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.ReservationActivity;
import eu.quatavan.model.route.SearchTest;
import eu.quatavan.mqtt.MqttTopicHandler;

/**
 * Booking a seat from a found ride: the summary, then the request waiting for the driver, whom the
 * server tells by a push; a ride whose seats are taken is refused with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class ReserveTest {

    @Test
    public void passengerBooksASeatAndTheDriverIsToldButAFullRideIsRefused() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        OtherDevice jan = new OtherDevice("jan.kowalski@example.com", "haslo123");
        int idRoute = jan.offerRide(tomorrow, null, 3);
        // The third argument is the seat count: the later ride has a single seat, so one accepted
        // booking fills it.
        int idFull = jan.offerRide(tomorrow.plusDays(1), null, 1);
        OtherDevice.register("Piotr", "Wiśniewski", "piotr@example.com", "haslo789").call("/api/rest/v2/reservation/reserve",
                "idRoute", String.valueOf(idFull), "dateType", "set", "date", tomorrow.plusDays(1).toString(), "rooms", "1");
        // Piotr's booking is the first reservation made, id 1, so accepting it takes the later
        // ride's only seat.
        jan.call("/api/rest/v2/reservation/manage?act=accept", "idReservation", "1");
        // the driver's pushes, as the broker delivers them to his devices
        List<JsonObject> pushes = new ArrayList<>();
        MqttClient driver = new MqttClient("tcp://127.0.0.1:" + AppDriver.BROKER_PORT, "driver", new MemoryPersistence());
        driver.connect();
        // Listens on Jan's new-added topic, user 1, so the booking below can be matched to the
        // push.
        driver.subscribe("quatavan/" + MqttTopicHandler.getUserHash(1) + "/notification/reservation/new-added",
                (topic, message) -> pushes.add(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));

        Activity search = SearchTest.search("anna.nowak@example.com", "haslo456", "Warsz", "Legion");
        RecyclerView found = search.findViewById(R.id.recycler_view);
        // The first result is tomorrow's ride with free seats.
        Activity details = AppDriver.tap(search, found.getChildAt(0));
        Activity booking = AppDriver.tap(details, R.id.route_details_btn_reserve);
        assertEquals(ReservationActivity.class, booking.getClass());
        List<String> summary = AppDriver.texts(booking);
        // The summary list is the failure message, so a changed label shows what the screen
        // actually displayed.
        assertTrue(summary.toString(), summary.containsAll(List.of("Jan K. Driver", "1 seat", "You pay\n11 zł", "Confirmation: the driver has to confirm")));
        // she turns the phone: the summary is made anew from what the screen saved
        booking = AppDriver.turn(booking);
        assertTrue(AppDriver.texts(booking).containsAll(List.of("Jan K. Driver", "1 seat", "You pay\n11 zł")));

        AppDriver.tap(booking, R.id.btn_next);
        assertTrue(AppDriver.texts(booking).contains(booking.getString(R.string.reservation_request_has_been_sent_to_driver)));
        JsonArray stored = AppDriver.server().stored().getAsJsonArray("reservations");
        // The newest stored reservation is Anna's (passenger id 2), waiting for the driver, for
        // tomorrow, from Warszawa, at the price of 11 shown in the summary.
        JsonObject reservation = stored.get(stored.size() - 1).getAsJsonObject();
        assertEquals(idRoute, reservation.get("idRoute").getAsInt());
        assertEquals(2, reservation.get("idPassenger").getAsInt());
        assertEquals("waiting", reservation.get("status").getAsString());
        assertEquals(tomorrow.toString(), reservation.get("date").getAsString());
        assertEquals("Warszawa", reservation.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals(11, reservation.get("price").getAsInt());
        // Lets the push arrive before its reservation id is compared with the stored one.
        AppDriver.follow(booking);
        assertEquals(reservation.get("id").getAsInt(), pushes.get(0).getAsJsonObject("reservation").get("id").getAsInt());
        driver.disconnect();

        // the other ride's only seat is taken
        found.scrollToPosition(1);
        AppDriver.follow(search);
        details = AppDriver.tap(search, found.findViewHolderForAdapterPosition(1).itemView);
        booking = AppDriver.tap(details, R.id.route_details_btn_reserve);
        AppDriver.tap(booking, R.id.btn_next);
        // The server refuses the full ride, its message is shown as a toast, and no reservation is
        // added: the count stays as it was after Anna's booking.
        assertEquals("There are not enough free seats", ShadowToast.getTextOfLatestToast());
        assertEquals(stored.size(), AppDriver.server().stored().getAsJsonArray("reservations").size());
    }
}
