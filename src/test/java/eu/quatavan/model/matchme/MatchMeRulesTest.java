/*
 * Walks the match-me wizard with step helpers from MatchMeTest and RouteAdd3Test: a route, a 9:00
 * time, the days step, the driver role and the price step. It then reads the route the server
 * stored. The days step refuses an empty choice with a snackbar and a disabled next button. It
 * keeps its switches when stepped back into, and turns the single chosen row into the days mask.
 */
package eu.quatavan.model.matchme;

import static eu.quatavan.model.routeadd3.RouteAdd3Test.last;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.route;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.routes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.R;

/**
 * Match-me's days step needs at least one day (the switches make the days mask, Monday bit 0); going
 * back keeps what was chosen; a driver sees the server's suggested seat price and offers seats.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchMeRulesTest {

    @Test
    public void daysNeedOneDayAndADriverIsOfferedAPrice() throws Exception {
        Activity match = MatchMeTest.open();
        route(match, "Katow", "Sosno");
        AppDriver.tap(match, R.id.btn_next);
        MatchMeTest.time(match, 9, 0);
        AppDriver.tap(match, R.id.btn_next);
        AppDriver.tap(match, R.id.btn_next);

        ListView days = match.findViewById(android.R.id.list);
        // Turning off rows 0 to 3 and then row 4 leaves no day chosen, as the fifth click shows;
        // that click uses performClick so the snackbar is read right after it.
        for (int i = 0; i < 4; i++) AppDriver.tap(match, days.getChildAt(i).findViewById(R.id.switch1));
        days.getChildAt(4).findViewById(R.id.switch1).performClick();
        assertEquals(match.getString(R.string.route_add_must_choose_at_least_one_day), AppDriver.snackbar(match));
        assertFalse(match.findViewById(R.id.btn_next).isEnabled());
        AppDriver.tap(match, days.getChildAt(2).findViewById(R.id.switch1));
        AppDriver.tap(match, R.id.btn_next);

        match.onBackPressed();
        AppDriver.follow(match);
        days = match.findViewById(android.R.id.list);
        assertFalse(((android.widget.Checkable) days.getChildAt(0).findViewById(R.id.switch1)).isChecked());
        assertTrue(((android.widget.Checkable) days.getChildAt(2).findViewById(R.id.switch1)).isChecked());
        AppDriver.tap(match, R.id.btn_next);
        AppDriver.tap(match, R.id.type_option_driver);
        AppDriver.tap(match, R.id.btn_next);
        // 6 whole km at 0.40 zł shared by 3 seats is under the 2 zł floor
        assertTrue(AppDriver.texts(match).contains("Driver"));
        assertTrue(AppDriver.texts(match).contains("2 zł"));
        AppDriver.tap(match, R.id.btn_next);

        JsonObject there = last(routes());
        assertEquals("Katowice", there.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals("vehicle", there.get("type").getAsString());
        // Only row 2 stayed on, so the mask is 1 << 2 = 0b100, Wednesday with Monday at bit 0.
        assertEquals(0b100, there.get("days").getAsInt());
        // The 9:00 set at the time step comes back as tEnd.
        assertEquals("09:00:00", there.get("tEnd").getAsString());
        assertEquals(3, there.get("seats").getAsInt());
        // The 2 zł shown at the price step is the price stored.
        assertEquals(2, there.get("price").getAsInt());
    }
}
