/*
 * Drives the add-route screen through helpers shared with ChooseLocationTest and RouteAdd3Test.
 * The first row's chooser is checked for an unmatched query, a matching one and a cleared one, and
 * both rows get a place; then the first row's map is dragged and accepted. The route is saved and
 * published page by page, and the origin point the server stored is compared with the drag's
 * direction. drag feeds the map a synthetic touch gesture.
 */
package eu.quatavan.model;

import static eu.quatavan.model.ChooseLocationTest.pick;
import static eu.quatavan.model.ChooseLocationTest.places;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.last;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.open;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.routes;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.ChooseLocationMapActivity;
import eu.quatavan.R;

/**
 * A query nothing matches, and a cleared one, list the recent places; a place that is only a town
 * is made exact on the map (ChooseLocationMapActivity): the map dragged under the marker gives the
 * point that the row, and then the published route, gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseLocationRulesTest {

    @Test
    public void unmatchedOrClearedQueriesListRecentsAndTheMapGivesTheExactPoint() throws Exception {
        Activity add = open("jan.kowalski@example.com", "haslo123");
        ViewGroup rows = add.findViewById(R.id.autocomplete_list_view);
        Activity choose = AppDriver.tap(add, rows.getChildAt(0).findViewById(R.id.autocomplete_text));
        AppDriver.type(choose, R.id.edit, "Xyz");
        AppDriver.follow(choose);
        // Nothing matches the query, so the list falls back to the recent places.
        assertEquals(List.of("Piaseczno"), places(choose));
        AppDriver.type(choose, R.id.edit, "Gdyn");
        AppDriver.follow(choose);
        assertEquals(List.of("Gdynia, Polska"), places(choose));
        // Asserted with no follow: clearing shows the recents at once.
        AppDriver.tap(choose, R.id.btn_clear);
        assertEquals(List.of("Piaseczno"), places(choose));
        AppDriver.type(choose, R.id.edit, "Gdyn");
        AppDriver.follow(choose);
        pick(choose, 0);
        choose = AppDriver.tap(add, rows.getChildAt(1).findViewById(R.id.autocomplete_text));
        AppDriver.type(choose, R.id.edit, "Gdań");
        AppDriver.follow(choose);
        pick(choose, 0);

        // The info icon of the first row, which now holds Gdynia, opens the map for that place.
        Activity map = AppDriver.tap(add, rows.getChildAt(0).findViewById(R.id.autocomplete_info));
        assertEquals(ChooseLocationMapActivity.class, map.getClass());
        // Accept is disabled before the map has moved and enabled after the drag.
        assertFalse(map.findViewById(R.id.btn_accept).isEnabled());
        // The map container's first child takes the touch; by drag's trace the finger moves 400 px
        // left and 300 px down.
        drag(((ViewGroup) map.findViewById(R.id.map_container)).getChildAt(0), 400, -300);
        AppDriver.follow(map);
        assertTrue(map.findViewById(R.id.btn_accept).isEnabled());
        assertEquals(add, AppDriver.tap(map, R.id.btn_accept));
        assertTrue(AppDriver.texts(add).contains("Gdynia, Polska"));

        AppDriver.tap(add, R.id.btn_next);
        AppDriver.tap(add, R.id.option_periodic_container);
        AppDriver.tap(add, R.id.there_days_day_1);
        AppDriver.tap(add, R.id.there_time);
        save(add);
        AppDriver.tap(add, R.id.btn_next);
        AppDriver.tap(add, R.id.btn_next);
        AppDriver.tap(add, R.id.btn_next);
        // The point is stored as longitude, then latitude, separated by a space.
        String[] point = last(routes()).getAsJsonObject("addressFrom").get("point").getAsString().split(" ");
        double lng = Double.parseDouble(point[0]);
        double lat = Double.parseDouble(point[1]);
        // dragged left and down from Gdynia (18.5305 54.5189): the map shows a point east and north of it
        assertTrue(lng > 18.5305 && lng < 18.6 && lat > 54.5189 && lat < 54.55);
    }

    /** A finger drag on the view by dx, dy pixels. */
    static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = 100;
        float y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Each step moves a quarter of the way: for dx 400 and dy -300, step 2 is at (100 -
            // 200, 100 + 150) = (-100, 250), and the finger lifts at (-300, 400).
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - dx * i / 4, y - dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - dx, y - dy, 0));
    }
}
