package eu.quatavan.model.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.R;

/**
 * A conversation about a reservation on the driver's route: the driver sees the trip and the
 * waiting reservation above the messages and accepts it there.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationConversationTest {

    @Test
    public void driverAcceptsTheReservationInItsConversation() throws Exception {
        String tomorrow = LocalDate.now().plusDays(1).toString();
        AppDriver.call("jan", "haslo123", "/api/rest/v2/route/add-route",
                "gis[from][result]", "Piaseczno, Polska", "gis[from][point]", "21.02390 52.08140",
                "gis[to][result]", "Warszawa, Polska", "gis[to][point]", "21.01220 52.22970",
                "gis[distance]", "17000", "gis[duration]", "2700", "type", "vehicle", "dateType", "set", "date", tomorrow,
                "tStart", "07:30:00", "tEnd", "08:15:00", "rooms", "3", "price", "10");
        AppDriver.call("anna", "haslo456", "/api/rest/v2/reservation/reserve", "idRoute", "2", "dateType", "set", "date", tomorrow, "rooms", "1");
        AppDriver.call("anna", "haslo456", ConversationListTest.SAVE, "type", "RESERVATION", "idReservation", "1", "message", "Wezmę małą walizkę");

        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        // the home shows jan's trip in a list of its own, so the menu's row is tapped by its text
        Activity list = AppDriver.tapRow(AppDriver.tapOption(AppDriver.launchHome(), android.R.id.home), "Messages", false);
        Activity conversation = AppDriver.tapRow(list, "Wezmę małą walizkę", false);
        List<String> texts = AppDriver.texts(conversation);
        assertTrue(texts.toString(), texts.containsAll(List.of("Trip: Piaseczno - Warszawa", "Anna N. is waiting for your confirmation",
                "Reservation details", "Wezmę małą walizkę", "Decline", "Accept")));

        AppDriver.tap(conversation, R.id.btn_accept);
        assertEquals("accepted", AppDriver.server().stored().getAsJsonArray("reservations").get(0).getAsJsonObject().get("status").getAsString());
    }
}
