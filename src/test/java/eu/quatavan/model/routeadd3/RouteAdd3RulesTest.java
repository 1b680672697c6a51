package eu.quatavan.model.routeadd3;

import static eu.quatavan.model.routeadd3.RouteAdd3Test.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.RouteAddSuccessActivity;

/**
 * The wizard's term steps: periodic needs a day, single needs a date and time and a return trip that
 * does not start before the outward one; a passenger sees no price and offers no seats; a return trip is
 * published first, as a route of its own, then the outward one.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteAdd3RulesTest {

    @Test
    public void stepsCheckTheTermAndAReturnTripIsPublishedAsASecondRoute() throws Exception {
        Activity add = open("jan.kowalski@example.com", "haslo123");
        route(add, "Gdań", "Gdyn");
        AppDriver.tap(add, R.id.btn_next);

        // periodic: no day chosen stays on the step
        AppDriver.tap(add, R.id.option_periodic_container);
        AppDriver.tap(add, R.id.btn_next);
        assertTrue(AppDriver.texts(add).contains(add.getString(R.string.route_add_must_choose_at_least_one_day)));
        add.onBackPressed();
        AppDriver.follow(add);

        // single: a date and time are required, the return trip is checked too
        AppDriver.tap(add, R.id.option_single_container);
        AppDriver.tap(add, R.id.btn_next);
        assertTrue(AppDriver.texts(add).contains(add.getString(R.string._date_and_time_is_required)));
        pickDate(add, R.id.there_date, 2);
        AppDriver.tap(add, R.id.there_time);
        time(17, 0);
        save(add);
        AppDriver.tap(add, R.id.return_trip_switch);
        pickDate(add, R.id.return_date, 1);
        AppDriver.tap(add, R.id.return_time);
        time(18, 0);
        save(add);
        AppDriver.tap(add, R.id.btn_next);
        assertTrue(AppDriver.texts(add).contains(add.getString(R.string.route_add_terms_back_before_there)));
        pickDate(add, R.id.return_date, 2);
        AppDriver.tap(add, R.id.btn_next);

        // a passenger offers no seats and sees no price
        AppDriver.tap(add, R.id.type_option_passenger);
        AppDriver.tap(add, R.id.btn_next);
        assertFalse(add.findViewById(R.id.price_container).isShown());
        int before = routes().size();
        assertEquals(RouteAddSuccessActivity.class, AppDriver.tap(add, R.id.btn_next).getClass());

        JsonArray routes = routes();
        assertEquals(before + 2, routes.size());
        JsonObject back = routes.get(before).getAsJsonObject();
        JsonObject there = routes.get(before + 1).getAsJsonObject();
        assertEquals("Gdynia", back.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals("Gdańsk", there.getAsJsonObject("addressFrom").get("city").getAsString());
        String day = LocalDate.now().plusDays(2).toString();
        assertEquals(day, there.get("date").getAsString());
        assertEquals("17:00:00", there.get("tStart").getAsString());
        assertEquals(day, back.get("date").getAsString());
        assertEquals("18:00:00", back.get("tStart").getAsString());
        assertEquals("person", there.get("type").getAsString());
        assertEquals(0, there.get("seats").getAsInt());
    }
}
