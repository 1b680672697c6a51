/*
 * Starts the navigation service for a logged-in driver with a trip from Warsaw to Kraków, then
 * checks the server's stored state. It expects a "navUsers" entry linked to user 1, a route whose
 * start city was parsed from the trip text, and the device position after a simulated GPS fix.
 * Last, it adds the status fragment to the home screen and looks for its recording label and the
 * trip's destination among the visible texts. AppDriver.follow runs between the steps so that each
 * one's work completes before the next check.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.model.routes.NavigationService;
import eu.quatavan.model.rtr.RTRStatusFragment;

import java.util.List;

/**
 * Ride tracking of a logged-in driver: the navigation service, started with a trip, opens the SDK's
 * session for the driver's account, registers the trip's way as the driver's ride and reports the
 * device's position on it; the status panel shows the trip while the service runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTrackingTest {

    @Test
    public void tripIsRegisteredTrackedAndShown() throws Exception {
        // A stored login makes the launch go straight to the home screen as the account with id 1.
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        assertEquals(HomeActivity.class, home.getClass());
        // A sticky broadcast stays available to later receivers, so the service started next can
        // find the device charging.
        home.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // LatLng takes latitude first, which is the reverse of the "lon lat" order the server
        // stores below.
        home.startService(new Intent(home, NavigationService.class)
                .putExtra(NavigationService.TRIP_FROM, "Warszawa, Polska")
                .putExtra(NavigationService.TRIP_FROM_PT, new LatLng(52.2297, 21.0122))
                .putExtra(NavigationService.TRIP_TO, "Kraków, Polska")
                .putExtra(NavigationService.TRIP_TO_PT, new LatLng(50.0647, 19.945)));
        AppDriver.follow(home);
        JsonObject nav = navUser();
        assertEquals(1, nav.get("idUser").getAsInt());
        // Route ids start at 1, so idRoute 1 is element 0 of the stored "routes" array.
        JsonObject route = AppDriver.server().stored().getAsJsonArray("routes").get(nav.get("idRoute").getAsInt() - 1).getAsJsonObject();
        // The city is the part of "Warszawa, Polska" before the comma.
        assertEquals("Warszawa", route.getAsJsonObject("addressFrom").get("city").getAsString());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setTime(System.currentTimeMillis());
        // A GPS fix at the trip's start, timed now so that it counts as a current position.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppDriver.follow(home);
        // The position is stored as longitude then latitude with five decimals: 21.0122 becomes
        // "21.01220".
        assertEquals("21.01220 52.22970", navUser().get("position").getAsString());

        ((AppCompatActivity) home).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new RTRStatusFragment()).commitNow();
        // Runs any pending work after commitNow so that the fragment's texts are in place before
        // they are read.
        AppDriver.follow(home);
        List<String> texts = AppDriver.texts(home);
        // The label is asserted as Polish text, and the texts are joined into the failure message.
        assertTrue(texts.toString(), texts.contains("Rejestrowanie przejazdu"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Kraków")));
    }

    /**
     * The first stored navigation user, the only one these tests create.
     */
    private static JsonObject navUser() throws Exception {
        return AppDriver.server().stored().getAsJsonArray("navUsers").get(0).getAsJsonObject();
    }
}
