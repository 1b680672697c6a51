/*
 * Walks a new user through the match-me wizard and checks the two periodic routes it publishes.
 * open logs in through the shared home helper and lands on MatchMeActivity; route fills the two
 * places, and each later tap of btn_next moves exactly one step: start time, end time, days, role,
 * summary, publish. The order of taps therefore matters, and the text asserts after the first two
 * taps check that a time is set on the step it belongs to. The stored routes are read back from
 * the test server with the routes helper.
 */
package eu.quatavan.model.matchme;

import static eu.quatavan.model.routeadd3.RouteAdd3Test.home;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.route;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.routes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.MatchMeActivity;
import eu.quatavan.R;
import eu.quatavan.RouteAddSuccessActivity;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

/**
 * Match-me from the empty home: home and work places, the usual start and end of work, the work
 * days, the role, the summary; it publishes the way back from work and the way to work.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchMeTest {

    @Test
    public void passengerPublishesTheWayToWorkAndBack() throws Exception {
        Activity match = open();
        // Only the prefixes are typed, yet the stored routes must carry "Piaseczno" and
        // "Warszawa", so each prefix has to resolve to the full city name.
        route(match, "Piasecz", "Warsz");
        AppDriver.tap(match, R.id.btn_next);
        // Checking the start-of-work prompt before setting the wheel makes a step skipped or
        // repeated fail here, not later at the stored times.
        assertTrue(AppDriver.texts(match).contains(match.getString(R.string.match_me_usually_starts_work_at)));
        time(match, 7, 30);
        AppDriver.tap(match, R.id.btn_next);
        assertTrue(AppDriver.texts(match).contains(match.getString(R.string.match_me_usually_ends_work_at)));
        // The end-of-work time becomes the departure of the way back: 16:30 here is checked as
        // tStart "16:30:00" below.
        time(match, 16, 30);
        AppDriver.tap(match, R.id.btn_next);
        AppDriver.tap(match, R.id.btn_next); // Monday to Friday, as offered
        AppDriver.tap(match, R.id.type_option_passenger);
        AppDriver.tap(match, R.id.btn_next);
        assertTrue(AppDriver.texts(match).contains("Passenger"));
        // Choosing passenger removes pricing: the summary names the role, and the price container
        // must not be visible.
        assertFalse(match.findViewById(R.id.price_container).isShown());

        // Publishing from the summary replaces the wizard with the success screen, which the tap
        // returns.
        assertEquals(RouteAddSuccessActivity.class, AppDriver.tap(match, R.id.btn_next).getClass());
        JsonArray routes = routes();
        assertEquals(2, routes.size());
        // The way back comes first in the stored list and the way to work second; swapping these
        // indexes would compare the wrong cities.
        JsonObject back = routes.get(0).getAsJsonObject();
        JsonObject there = routes.get(1).getAsJsonObject();
        assertEquals("Piaseczno", there.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals("Warszawa", there.getAsJsonObject("addressTo").get("city").getAsString());
        // On the way to work the chosen start of work is the arrival time: 07:30 is stored as
        // tEnd, and timeBase names tEnd as the fixed end.
        assertEquals("07:30:00", there.get("tEnd").getAsString());
        assertEquals("tEnd", there.get("timeBase").getAsString());
        assertEquals("Warszawa", back.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals("16:30:00", back.get("tStart").getAsString());
        for (JsonObject r : new JsonObject[]{there, back}) {
            assertEquals(1, r.get("idUser").getAsInt());
            assertEquals("person", r.get("type").getAsString());
            assertEquals("periodic", r.get("dateType").getAsString());
            // Both routes are checked for the same user, the person type, the periodic date type
            // and a days value of 0b11111 (five bits set), which matches the five days offered.
            assertEquals(0b11111, r.get("days").getAsInt());
        }
    }

    /** Logs jan in at the start: his home is empty and offers match-me. */
    static Activity open() throws Exception {
        // The home helper logs in with these credentials; his home is empty, so it shows the
        // match-me button that this tap follows.
        Activity match = AppDriver.tap(home("jan.kowalski@example.com", "haslo123"), R.id.match_me_btn);
        assertEquals(MatchMeActivity.class, match.getClass());
        return match;
    }

    /**
     * Sets the wheel directly, not by scrolling it, so the next btn_next takes exactly this hour
     * and minute.
     */
    static void time(Activity match, int hour, int minute) {
        ((WheelTimeView) match.findViewById(R.id.time_picker_wheel)).setTime(hour, minute);
    }
}
