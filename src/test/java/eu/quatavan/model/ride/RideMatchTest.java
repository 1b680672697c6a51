/*
 * Checks that adding a passenger route along the driver's way notifies the driver, and that the
 * notification opens his ride day. There the match is listed among the suggestions, it is marked
 * as shown once it has stayed on screen, and rejecting it from its details removes it. The match
 * itself is always the first entry of the server's stored matches list, read through match().
 */
package eu.quatavan.model.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.RideActivity;

/**
 * A passenger adds a route that the driver's way passes: the server tells the driver, whose
 * notification opens his ride day with her among the suggestions; a few seconds on screen mark the
 * match as seen; he rejects it from its details and it is gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RideMatchTest {

    @Test
    public void matchPushOpensTheRideDayWhereTheDriverRejectsTheMatch() throws Exception {
        LocalDate day = LocalDate.now().plusDays(1);
        new OtherDevice("jan.kowalski@example.com", "haslo123").offerRide(day, null, 3);
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launchHome();

        RideDayTest.passengerRoute(new OtherDevice("anna.nowak@example.com", "haslo456"), day);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // until follows the home screen at most ten times, stopping as soon as any notification
        // exists.
        RideDayTest.until(home, () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification match = shadowOf(manager).getAllNotifications().get(0);
        // The text is built from the passenger's short name, her from - to places and the trip
        // date, here the day the route was added for.
        assertEquals("Anna N.: Piaseczno - Warszawa, " + day, match.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        match.contentIntent.send();
        Activity ride = AppDriver.follow(home);
        assertEquals(RideActivity.class, ride.getClass());
        RideDayTest.until(ride, () -> AppDriver.texts(ride).contains("Anna N."));
        AppDriver.frames(ride);
        List<String> texts = AppDriver.texts(ride);
        assertTrue(texts.toString(), texts.containsAll(List.of("Piaseczno - Legionowo", "Suggested rides", "Anna N.", "You receive\n10 zł")));

        // seen once it has been on screen for a few seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        AppDriver.follow(ride);
        assertFalse(match().get("dtDriverShown").isJsonNull());

        AppDriver.tapText(ride, "Anna N.");
        RideDayTest.until(ride, () -> AppDriver.texts(ride).contains("Anna N. Passenger"));
        AppDriver.tapOption(ride, R.id.action_reject_match);
        assertTrue(AppDriver.dialogTexts().contains("You will not get any more matches with this person."));
        AppDriver.frames(AppDriver.tap(ride, ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)));
        // Rejecting records the driver as the side that cancelled, and the list then shows the
        // empty state.
        assertEquals("driver", match().get("cancelledBy").getAsString());
        texts = AppDriver.texts(ride);
        assertTrue(texts.toString(), texts.contains("No suggestions yet") && !texts.contains("Anna N."));
    }

    /**
     * Reads the first stored match; the test creates only one passenger route, so it is the match
     * under test.
     */
    private static JsonObject match() throws Exception {
        return AppDriver.server().stored().getAsJsonArray("matches").get(0).getAsJsonObject();
    }
}
