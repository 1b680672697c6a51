/*
 * Sets up a ride that starts today and opens the passenger's ride day from it. The screen lists
 * her driver and herself, and she marks herself not going and then going again. On the map she
 * waits for the driver's position, and a pushed position update must place a car marker there. The
 * helper rideWithAnnaToday creates the driver's route with an accepted booking from Warszawa; the
 * position-sharing test reuses it.
 */
package eu.quatavan.model.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.RideActivity;
import eu.quatavan.base.Base;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.rest.gson.SqlDate;

/**
 * A passenger's ride day, shortly before the trip: her driver and she with her pickup time; she is
 * not going that day, then is again; on the map she waits for the driver's position, and each
 * position his phone publishes moves his car there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RidePositionTest {

    @Test
    public void passengerFollowsHerDriverOnTheMap() throws Exception {
        OtherDevice jan = new OtherDevice("jan.kowalski@example.com", "haslo123");
        // Registers a push token for the driver's device before the ride is created.
        jan.call("/api/push/v1/register-token?service=gcm", "token", "jan-phone");
        rideWithAnnaToday(jan, new OtherDevice("anna.nowak@example.com", "haslo456"));
        int booking = 1;

        AppDriver.storeLogin("anna.nowak@example.com", "haslo456");
        Activity home = AppDriver.launchHome();
        // Opens the ride screen directly with a reservation id and today's date rather than by
        // tapping through home.
        Activity ride = AppDriver.start(home, new Intent(home, RideActivity.class).putExtra(Base.KEY_RESERVATION_ID, booking)
                .putExtra(Base.KEY_TRIP_DATE, new SqlDate(System.currentTimeMillis())));
        RideDayTest.until(ride, () -> AppDriver.texts(ride).contains("You"));
        AppDriver.frames(ride);
        List<String> texts = AppDriver.texts(ride);
        assertTrue(texts.toString(), texts.containsAll(List.of("Warszawa - Legionowo, " + LocalDate.now(), "Jan K.", "You"))
                && texts.toString().contains("In progress"));

        // not going today, then going after all
        RideDayTest.openFabMenu(ride);
        AppDriver.tap(ride, R.id.menu_not_going);
        assertTrue(AppDriver.dialogTexts().toString().contains("Your driver will be told that you are not going."));
        AppDriver.frames(AppDriver.tap(ride, ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)));
        assertEquals("reservationCancelled", AppDriver.server().stored().getAsJsonArray("tripChanges").get(0).getAsJsonObject().get("status").getAsString());
        assertTrue(AppDriver.texts(ride).contains("The passenger is not going on this day"));
        RideDayTest.openFabMenu(ride);
        // Taps not going again and confirms, which restores the day; the chained tap confirms the
        // dialog that the first tap opened.
        AppDriver.frames(AppDriver.tap(AppDriver.tap(ride, R.id.menu_not_going), ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)));

        // the map: waiting for the driver, then his car where his phone says he is
        AppDriver.frames(AppDriver.tap(ride, R.id.drag_view_container));
        assertTrue(AppDriver.texts(ride).contains("Waiting for the driver's position…"));
        // Pushes a position update to user 2, the passenger, about user 1, the driver; the
        // position string is longitude then latitude.
        AppDriver.server().push(2, "user/position-update", JsonParser.parseString(
                "{\"idUser\":1,\"bearing\":90,\"position\":\"21.01000 52.23000\",\"date\":null}").getAsJsonObject(), false);
        GoogleMapFragment map = (GoogleMapFragment) ((RideActivity) ride).getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getChildFragmentManager().findFragmentById(R.id.ride_map_fragment);
        // until gives the map up to ten follow rounds to create the marker named car.
        RideDayTest.until(ride, () -> map.getMarker("car") != null);
        AppDriver.frames(ride);
        // LatLng takes latitude first, so "21.01000 52.23000" becomes LatLng(52.23, 21.01).
        assertEquals(new LatLng(52.23, 21.01), map.getMarker("car").getPosition());
    }

    /**
     * Jan's ride from Piaseczno to Legionowo that leaves in ten minutes, with Anna's booking from
     * Warszawa, which he accepts; returns the route's id.
     */
    static int rideWithAnnaToday(OtherDevice jan, OtherDevice anna) throws Exception {
        // Truncating to whole minutes makes toString print HH:mm, so appending ":00" gives the
        // server HH:mm:ss; for example 14:03:27 becomes 14:13, so tStart is "14:13:00" and tEnd is
        // "14:57:00".
        LocalTime start = LocalTime.now().plusMinutes(10).truncatedTo(ChronoUnit.MINUTES);
        // The pline passes through the Warszawa point that the booking below uses as its pickup;
        // the route id is the first key of the added object in the answer.
        int route = Integer.parseInt(jan.call("/api/rest/v2/route/add-route",
                "gis[from][result]", "Piaseczno, Polska", "gis[from][point]", "21.0239 52.0814", "gis[to][result]", "Legionowo, Polska",
                "gis[to][point]", "20.9261 52.401", "gis[pline]", "21.0239 52.0814,21.0122 52.2297,20.9261 52.401", "gis[distance]", "36400",
                "gis[duration]", "2620", "type", "vehicle", "dateType", "set", "date", LocalDate.now().toString(),
                "tStart", start + ":00", "tEnd", start.plusMinutes(44) + ":00", "rooms", "3", "price", "20")
                .getAsJsonObject("added").keySet().iterator().next());
        int booking = anna.call("/api/rest/v2/reservation/reserve", "idRoute", String.valueOf(route), "rooms", "1", "dateType", "set",
                "date", LocalDate.now().toString(), "search_from", "Warszawa, Polska", "search_fromPt", "21.0122 52.2297").get("idReservation").getAsInt();
        // The driver accepts the booking, so the passenger rides in it.
        jan.call("/api/rest/v2/reservation/manage", "act", "accept", "idReservation", String.valueOf(booking));
        return route;
    }
}
