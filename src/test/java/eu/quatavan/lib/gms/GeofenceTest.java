package eu.quatavan.lib.gms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import eu.quatavan.AppDriver;

/**
 * A geofence/register push has the app register its areas with the geofencing service; entering and
 * leaving one is reported to the server (by a job again when the server cannot take it) until a
 * geofence/unregister push removes it. When the service has lost the areas (it drops them when
 * network location is turned off), a boot and a change of the location providers that leaves both
 * GPS and network on register them again; one provider alone does not.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private static final String AREAS = "{\"areas\":[{\"id\":7,\"identifier\":\"route-7-start\","
            + "\"transitions\":[\"enter\",\"exit\"],\"point\":\"21.00300 52.22900\",\"radius\":300,\"dtExpire\":null}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private long time = System.currentTimeMillis();

    @Test
    public void areasReportTransitionsAndAreRegisteredAgain() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        moveTo(LocationManager.GPS_PROVIDER, 52.25, 21.05, home);

        AppDriver.server().push(1, "user/geofence/register", JsonParser.parseString(AREAS).getAsJsonObject(), false);
        AppDriver.follow(home);
        moveTo(LocationManager.GPS_PROVIDER, 52.2291, 21.0032, home);
        moveTo(LocationManager.GPS_PROVIDER, 52.25, 21.05, home);
        assertEquals(2, awaitEvents(2, home));
        JsonArray events = AppDriver.server().stored().getAsJsonArray("geofenceEvents");
        JsonObject entered = events.get(0).getAsJsonObject();
        assertEquals(1, entered.get("idUser").getAsInt());
        assertEquals("route-7-start", entered.getAsJsonArray("identifiers").get(0).getAsString());
        assertEquals(1, entered.get("transition").getAsInt());
        assertEquals("21.00320 52.22910", entered.get("position").getAsString());
        assertEquals(2, events.get(1).getAsJsonObject().get("transition").getAsInt());

        // a report the server could not take is sent again by a job on the app's JobManager
        AppDriver.server().setAvailable(false);
        moveTo(LocationManager.GPS_PROVIDER, 52.2291, 21.0032, home);
        AppDriver.server().setAvailable(true);
        assertEquals(3, awaitEvents(3, home));

        // location off: the service drops the areas; network on alone registers nothing again
        turn(LocationManager.GPS_PROVIDER, false, home);
        turn(LocationManager.NETWORK_PROVIDER, false, home);
        turn(LocationManager.NETWORK_PROVIDER, true, home);
        moveTo(LocationManager.NETWORK_PROVIDER, 52.2292, 21.0032, home);
        assertEquals(3, eventCount());

        // the device starts: the areas are registered again and the device is inside
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(4, awaitEvents(4, home));

        // GPS on again: both providers on, the areas are registered again
        turn(LocationManager.GPS_PROVIDER, true, home);
        assertEquals(5, awaitEvents(5, home));

        AppDriver.server().push(1, "user/geofence/unregister", JsonParser.parseString(AREAS).getAsJsonObject(), false);
        AppDriver.follow(home);
        moveTo(LocationManager.GPS_PROVIDER, 52.25, 21.05, home);
        assertEquals(5, eventCount());
    }

    private void moveTo(String provider, double latitude, double longitude, Activity current) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time += 60000);
        location.simulateLocation(fix);
        AppDriver.follow(current);
    }

    /** Switches a location provider as the user does; Android then broadcasts PROVIDERS_CHANGED. */
    private void turn(String provider, boolean enabled, Activity current) {
        location.setProviderEnabled(provider, enabled);
        AppDriver.follow(current);
    }

    /** Runs the app on until the server holds this many transitions (a retried report takes seconds). */
    private static int awaitEvents(int expected, Activity current) throws Exception {
        for (int i = 0; i < 10 && eventCount() < expected; i++) AppDriver.follow(current);
        return eventCount();
    }

    private static int eventCount() throws Exception {
        return AppDriver.server().stored().getAsJsonArray("geofenceEvents").size();
    }
}
