package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.sdk.model.SdkLonLat;
import eu.quatavan.sdk.model.SdkPolyline;
import eu.quatavan.sdk.model.SdkRoute;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.model.SdkSessionState;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK in the navigation app of a driver who has an account: the route the app drives is
 * registered as the driver's ride, a passenger's booking of it comes to the SDK as a request the
 * driver accepts, and when the driver takes a way that does not pass the passenger's pickup the
 * SDK asks to take the passenger on the new way, which adds the booking to it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkReservationTest {

    @Test
    public void driverAcceptsABookingAndTakesItOnANewWay() throws Exception {
        AppDriver.server();
        new ServerCalls("jan.kowalski@example.com", "haslo123").call("/api/user/activateRTR",
                "idUser", "1", "idNavVendor", SdkHost.VENDOR, "idNavUser", SdkHost.NAV_USER);
        SdkHost host = Robolectric.buildActivity(SdkHost.class).setup().get();
        AppDriver.follow(host);
        SdkSession session = SdkSession.getActiveSession();
        assertEquals(SdkSessionState.OPENED_LOGGED, session.getState());

        session.setActiveRoute(route("Warszawa, Polska", "Kraków, Polska", 21.01, 52.23, 20.64, 51.40, 19.94, 50.06));
        AppDriver.follow(host);
        int firstRoute = navUser().get("idRoute").getAsInt();
        new ServerCalls("anna.nowak@example.com", "haslo456").call("/api/rest/v2/reservation/reserve",
                "idRoute", String.valueOf(firstRoute), "rooms", "1", "date", LocalDate.now().toString());
        AppDriver.follow(host);
        Dialog request = ShadowDialog.getLatestDialog();
        List<String> texts = AppDriver.dialogTexts();
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Anna N.")));
        assertTrue(texts.toString(), texts.contains("Warszawa, Polska"));
        AppDriver.tap(host, request.findViewById(R.id.btnApply));
        AppDriver.follow(host);
        assertFalse(request.isShowing());
        assertEquals("accepted", reservation().get("status").getAsString());

        session.setActiveRoute(route("Gdańsk, Polska", "Kraków, Polska", 18.65, 54.35, 19.46, 51.76, 19.94, 50.06));
        AppDriver.follow(host);
        int newRoute = navUser().get("idRoute").getAsInt();
        Dialog reAdd = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains(
                "Your new way does not pass Warszawa, Polska. Take this passenger on it?"));
        AppDriver.tap(host, reAdd.findViewById(R.id.btnApply));
        AppDriver.follow(host);
        assertFalse(reAdd.isShowing());
        assertEquals(newRoute, reservation().get("idRoute").getAsInt());
        assertEquals("accepted", reservation().get("status").getAsString());
    }

    /** A route through the points given as lon, lat pairs. */
    private static SdkRoute route(String from, String to, double... lonLat) {
        SdkLonLat[] path = new SdkLonLat[lonLat.length / 2];
        for (int i = 0; i < path.length; i++) {
            path[i] = new SdkLonLat(lonLat[2 * i], lonLat[2 * i + 1]);
        }
        return new SdkRoute(from, to, new SdkPolyline(Arrays.asList(path)), 290000, 10800, 3, 0);
    }

    private static JsonObject navUser() throws Exception {
        return AppDriver.server().stored().getAsJsonArray("navUsers").get(0).getAsJsonObject();
    }

    private static JsonObject reservation() throws Exception {
        return AppDriver.server().stored().getAsJsonArray("reservations").get(0).getAsJsonObject();
    }
}
