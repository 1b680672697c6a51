package eu.quatavan.model.carnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.CarnetUpcomingTripsActivity;
import eu.quatavan.OtherDevice;
import eu.quatavan.RouteDetailsActivity;

/**
 * A carnet member opens the rides of her carnet from the menu: a colleague's ride offered to the
 * carnet, with its way, day and time, and no ride of a user outside the carnet; a tap opens its details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CarnetUpcomingTripsTest {

    @Test
    public void carnetRidesFromTheMenuAndOneOpened() throws Exception {
        LocalDate day = LocalDate.now().plusDays(1);
        // a colleague joins the carnet at its address and offers its members a ride
        new OtherDevice("anna.nowak@example.com", "haslo456").call("/biuro-centrum/api/rest/v2/auth/register",
                "name", "Zofia", "surname", "Wójcik", "email", "zofia.wojcik@biuro.example.com", "password", "haslo321");
        new OtherDevice("zofia.wojcik@biuro.example.com", "haslo321").call("/api/rest/v2/route/add-route",
                "gis[from][result]", "Piaseczno, Polska", "gis[from][point]", "21.0239 52.0814", "gis[to][result]", "Warszawa, Polska",
                "gis[to][point]", "21.0122 52.2297", "gis[distance]", "16600", "gis[duration]", "1200", "type", "vehicle",
                "dateType", "set", "date", day.toString(), "tStart", "07:45:00", "tEnd", "08:05:00",
                "rooms", "2", "price", "9", "idCarnet", "1", "visibility", "carnetOnly");
        new OtherDevice("jan.kowalski@example.com", "haslo123").offerRide(day, null, 3);
        AppDriver.storeLogin("anna.nowak@example.com", "haslo456");

        Activity carnet = AppDriver.menu(AppDriver.launchHome(), "Rides at Biura Centrum");
        assertEquals(CarnetUpcomingTripsActivity.class, carnet.getClass());
        List<String> texts = AppDriver.texts(carnet);
        assertTrue(texts.toString(), texts.containsAll(List.of("Rides at Biura Centrum", "Zofia W.", "offers a ride",
                "Piaseczno, Polska", "Warszawa, Polska", "On " + day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), "07:45")));
        assertFalse(texts.toString(), texts.contains("Legionowo, Polska"));

        Activity details = AppDriver.tapText(carnet, "Zofia W.");
        assertEquals(RouteDetailsActivity.class, details.getClass());
        assertTrue(AppDriver.texts(details).contains("Zofia W. offers 2 free seats from Piaseczno, Polska to Warszawa, Polska"));
    }
}
