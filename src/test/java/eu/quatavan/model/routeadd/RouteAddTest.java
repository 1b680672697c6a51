/*
 * One test publishes a ride on the single-screen route add as a carnet member and checks the route
 * the server stores, both while the confirm dialog is open and after it is closed. The open
 * helper, which RouteAddRulesTest also calls, reaches the screen through the empty upcoming trips
 * list. Places are chosen through RouteAdd3Test.choose, and stored routes are read through
 * RouteAdd3Test.routes and last.
 */
package eu.quatavan.model.routeadd;

import static eu.quatavan.model.routeadd3.RouteAdd3Test.choose;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.home;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.last;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.routes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.RouteAddActivity;
import eu.quatavan.UpcomingTripsActivity;

/**
 * The older single-screen route add, opened from the upcoming trips list when it has none: places
 * through ChooseLocationActivity, a preset departure, the "more" options (description, carnet
 * visibility), publish, and the confirm dialog that broadcasts the route to the carnet.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteAddTest {

    @Test
    public void carnetMemberPublishesARideAndBroadcastsItToTheCarnet() throws Exception {
        // Anna belongs to the carnet Biuro Centrum, which is stored as idCarnet 1.
        Activity add = open("anna.nowak@example.com", "haslo456");
        choose(add, add.findViewById(R.id.route_add_place_a_text), "Krak");
        choose(add, add.findViewById(R.id.route_add_place_b_text), "Warsz");
        // The default is 3 seats. Worked out: 252 × 0.40 = 100.8, divided by 3 is 33.6, which
        // rounds up to 34.
        assertTrue(AppDriver.texts(add).stream().anyMatch(t -> t.startsWith("3 free seats, 34 per person")));

        RecyclerView terms = add.findViewById(R.id.route_add_list_term);
        AppDriver.tap(add, terms.getChildAt(5)); // leave in 1 h
        // "More" reveals the description and visibility fields.
        AppDriver.tap(add, R.id.route_add_btn_more);
        AppDriver.type(add, R.id.route_add_description, "Z biura do centrali");
        AppDriver.tap(add, R.id.route_add_text_visibility);
        // The visibility options come in a PopupWindow, not a dialog, so they are found through
        // the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        List<String> options = new ArrayList<>();
        AppDriver.collect(items, options);
        assertEquals(List.of("Everyone", "Only Biuro Centrum"), options);
        // Position 0 is "Everyone", which is stored as visibility "all".
        items.performItemClick(items.getChildAt(0), 0, 0);
        AppDriver.tap(add, R.id.route_add_btn_publish);

        assertTrue(AppDriver.dialogTexts().contains("Notify the members of Biuro Centrum"));
        // The route is already stored while the confirm dialog is still open.
        JsonObject route = last(routes());
        // User 2 is Anna; in RouteAdd3Test the driver Jan is user 1.
        assertEquals(2, route.get("idUser").getAsInt());
        assertEquals("Kraków", route.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals("Warszawa", route.getAsJsonObject("addressTo").get("city").getAsString());
        assertEquals("set", route.get("dateType").getAsString());
        java.time.LocalDateTime start = java.time.LocalDateTime.now().plusHours(1);
        assertEquals(start.toLocalDate().toString(), route.get("date").getAsString());
        // Only the hour of the preset departure is compared, not the minutes.
        assertEquals(start.toLocalTime().getHour(), LocalTime.parse(route.get("tStart").getAsString()).getHour());
        assertEquals(3, route.get("seats").getAsInt());
        assertEquals(34, route.get("price").getAsInt());
        assertEquals("Z biura do centrali", route.get("description").getAsString());
        assertEquals(1, route.get("idCarnet").getAsInt());
        assertEquals("all", route.get("visibility").getAsString());

        AppDriver.tap(add, ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));
        assertTrue(add.isFinishing());
        // The broadcast flag is stored as true only after the dialog is closed with its notify
        // option as shown.
        assertTrue(last(routes()).get("broadcast").getAsBoolean());
    }

    /** Logs the user in at the start and opens the upcoming trips list, which offers to add a ride when empty. */
    static Activity open(String email, String password) throws Exception {
        // home waits until HomeActivity is showing.
        Activity home = home(email, password);
        home.startActivity(new Intent(home, UpcomingTripsActivity.class));
        // follow returns the upcoming trips list; with no trips it shows the button that opens the
        // route add.
        Activity add = AppDriver.tap(AppDriver.follow(home), R.id.upcoming_no_trips_btn);
        assertEquals(RouteAddActivity.class, add.getClass());
        return add;
    }
}
