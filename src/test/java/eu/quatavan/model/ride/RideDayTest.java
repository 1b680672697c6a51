package eu.quatavan.model.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.ReservationActivity;
import eu.quatavan.RideActivity;

/**
 * A driver's ride day, opened from his trip on the home: who rides with him with the times of the
 * trip plan, the booking that waits for his answer and the passenger whose route matches his; from
 * the match he offers her a seat; he cancels the day's trip and restores it, and deletes the route,
 * which cancels its bookings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RideDayTest {

    @Test
    public void driverFollowsHisRideDay() throws Exception {
        LocalDate day = LocalDate.now().plusDays(1);
        OtherDevice jan = new OtherDevice("jan.kowalski@example.com", "haslo123");
        int route = jan.offerRide(day, null, 3);
        OtherDevice piotr = OtherDevice.register("Piotr", "Lis", "piotr.lis@example.com", "haslo321");
        int booking = piotr.call("/api/rest/v2/reservation/reserve", "idRoute", String.valueOf(route), "rooms", "1", "dateType", "set",
                "date", day.toString(), "search_from", "Warszawa, Polska", "search_fromPt", "21.0122 52.2297").get("idReservation").getAsInt();
        jan.call("/api/rest/v2/reservation/manage", "act", "accept", "idReservation", String.valueOf(booking));
        OtherDevice.register("Marek", "Zieliński", "marek.zielinski@example.com", "haslo321").call("/api/rest/v2/reservation/reserve",
                "idRoute", String.valueOf(route), "rooms", "1", "dateType", "set", "date", day.toString());
        int annasRoute = passengerRoute(new OtherDevice("anna.nowak@example.com", "haslo456"), day);

        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity ride = AppDriver.tapText(AppDriver.launchHome(), "Piaseczno - Legionowo");
        assertEquals(RideActivity.class, ride.getClass());
        until(ride, () -> AppDriver.texts(ride).contains("08:19 from Warszawa, Polska"));
        AppDriver.frames(ride);
        List<String> texts = AppDriver.texts(ride);
        assertTrue(texts.toString(), texts.containsAll(List.of("Piaseczno - Legionowo", "Departure at 08:00, arrival at 08:44",
                "You", "08:00 from Piaseczno, Polska", "Piotr L.", "08:19 from Warszawa, Polska",
                "Marek Z.", "Marek Z. wants to ride with you. Please confirm.", "Anna N.")));

        // the matching passenger: he offers her a seat for her part of his way
        AppDriver.tapText(ride, "Anna N.");
        until(ride, () -> AppDriver.texts(ride).contains("Anna N. Passenger"));
        assertTrue(AppDriver.texts(ride).toString(), AppDriver.texts(ride).contains("Anna N. Passenger"));
        Activity reserve = AppDriver.tap(ride, R.id.btn_next);
        assertEquals(ReservationActivity.class, reserve.getClass());
        AppDriver.tap(reserve, R.id.btn_next);
        JsonArray bookings = AppDriver.server().stored().getAsJsonArray("reservations");
        JsonObject offer = bookings.get(bookings.size() - 1).getAsJsonObject();
        assertEquals(List.of("driver", "2", String.valueOf(annasRoute), "waiting"), List.of(offer.get("initiator").getAsString(),
                offer.get("idPassenger").getAsString(), offer.get("idRoutePassenger").getAsString(), offer.get("status").getAsString()));
        ride.onBackPressed();
        AppDriver.frames(ride);

        // not going that day, then going after all
        openFabMenu(ride);
        AppDriver.tap(ride, R.id.menu_not_going);
        assertTrue(AppDriver.dialogTexts().toString().contains("Your passengers will be told that you are not going."));
        AppDriver.tap(ride, ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        AppDriver.frames(ride);
        assertEquals("driverExcluded", tripChange().get("status").getAsString());
        assertTrue(AppDriver.texts(ride).contains("The driver is not going on this day"));
        openFabMenu(ride);
        assertTrue(AppDriver.texts(ride).contains("I am going"));
        AppDriver.tap(ride, R.id.menu_not_going);
        AppDriver.tap(ride, ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        AppDriver.frames(ride);
        assertTrue(tripChange().get("status").isJsonNull());
        assertTrue(AppDriver.texts(ride).contains("Departure at 08:00, arrival at 08:44"));

        // deleting the route cancels the bookings and leads home
        AppDriver.tapOption(ride, R.id.action_route_delete);
        assertTrue(AppDriver.dialogTexts().toString().contains("Do you want to delete your ride from Piaseczno, Polska to Legionowo, Polska?\n"
                + "All reservations for this ride will be cancelled."));
        Activity home = AppDriver.tap(ride, ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertEquals(HomeActivity.class, home.getClass());
        assertFalse(AppDriver.texts(home).contains("Piaseczno - Legionowo"));
        assertEquals("deleted", stored("routes", route).get("status").getAsString());
        assertEquals("driverCancelled", stored("reservations", booking).get("status").getAsString());
    }

    /** The passenger's own route from Piaseczno to Warszawa on the day, which the driver's way passes. */
    static int passengerRoute(OtherDevice passenger, LocalDate day) throws Exception {
        return Integer.parseInt(passenger.call("/api/rest/v2/route/add-route",
                "gis[from][result]", "Piaseczno, Polska", "gis[from][point]", "21.0239 52.0814", "gis[to][result]", "Warszawa, Polska",
                "gis[to][point]", "21.0122 52.2297", "gis[distance]", "16600", "gis[duration]", "1200", "type", "person",
                "dateType", "set", "date", day.toString(), "tStart", "08:00:00", "tEnd", "08:20:00")
                .getAsJsonObject("added").keySet().iterator().next());
    }

    /** Unless it is open, taps the button that opens the menu of the day's actions. */
    static void openFabMenu(Activity ride) {
        FloatingActionMenu menu = ride.findViewById(R.id.fab_menu);
        for (int i = 0; i < menu.getChildCount() && !menu.isOpened(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) {
                AppDriver.frames(AppDriver.tap(ride, menu.getChildAt(i)));
            }
        }
    }

    /** Runs the app on until the condition holds (the server's answers may come late on a loaded machine). */
    static void until(Activity activity, BooleanSupplier condition) {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            AppDriver.follow(activity);
        }
    }

    /** What the server stored in the list under this id. */
    public static JsonObject stored(String list, int id) throws Exception {
        for (JsonElement e : AppDriver.server().stored().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new AssertionError("no " + list + " " + id);
    }

    private static JsonObject tripChange() throws Exception {
        return AppDriver.server().stored().getAsJsonArray("tripChanges").get(0).getAsJsonObject();
    }
}
