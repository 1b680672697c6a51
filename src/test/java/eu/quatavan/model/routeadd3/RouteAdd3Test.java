package eu.quatavan.model.routeadd3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.R;
import eu.quatavan.RouteAdd3Activity;
import eu.quatavan.RouteAddSuccessActivity;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

/**
 * The route add wizard from the menu's add button: Route (places chosen through ChooseLocationActivity),
 * term type, single date or periodic days with a time, driver or passenger, summary with the server's
 * suggested price, publish; and the rules the steps hold to.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteAdd3Test {

    @Test
    public void driverPublishesARegularRouteThatTheServerStores() throws Exception {
        Activity add = open("jan.kowalski@example.com", "haslo123");
        route(add, "Krak", "Warsz");
        // a stop added, then taken away by a quick double tap on its clear button: the end stays
        AppDriver.tap(add, R.id.add_waypoint);
        ViewGroup rows = add.findViewById(R.id.autocomplete_list_view);
        View clear = rows.getChildAt(1).findViewById(R.id.autocomplete_btn_clear);
        clear.performClick();
        AppDriver.tap(add, clear);
        assertEquals(2, rows.getChildCount());
        AppDriver.tap(add, R.id.btn_next);
        AppDriver.tap(add, R.id.option_periodic_container);
        AppDriver.tap(add, R.id.there_days_day_1);
        AppDriver.tap(add, R.id.there_days_day_3);
        AppDriver.tap(add, R.id.there_time);
        time(7, 30);
        save(add);
        AppDriver.tap(add, R.id.btn_next);
        AppDriver.tap(add, R.id.type_option_driver);
        AppDriver.type(add, R.id.edit_description, "Co tydzień do biura");
        AppDriver.tap(add, R.id.btn_next);

        // 252 whole km at 0.40 zł shared by 3 seats, rounded up
        assertTrue(AppDriver.texts(add).containsAll(List.of("Kraków, Polska", "Warszawa, Polska", "Driver", "34 zł", "Co tydzień do biura")));
        Activity success = AppDriver.tap(add, R.id.btn_next);

        assertEquals(RouteAddSuccessActivity.class, success.getClass());
        assertTrue(AppDriver.texts(success).contains(success.getString(R.string.route_add_success)));
        JsonObject route = last(routes());
        assertEquals(1, route.get("idUser").getAsInt());
        assertEquals("vehicle", route.get("type").getAsString());
        assertEquals("Kraków", route.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals("Warszawa", route.getAsJsonObject("addressTo").get("city").getAsString());
        assertEquals("periodic", route.get("dateType").getAsString());
        assertEquals(0b101, route.get("days").getAsInt());
        assertEquals("07:30:00", route.get("tStart").getAsString());
        assertEquals(3, route.get("seats").getAsInt());
        assertEquals(34, route.get("price").getAsInt());
        assertEquals("Co tydzień do biura", route.get("description").getAsString());
    }

    /** Logs the user in at the start, opens the side menu and taps its add button. */
    public static Activity open(String email, String password) throws Exception {
        Activity home = home(email, password);
        shadowOf(home).clickMenuItem(android.R.id.home);
        AppDriver.follow(home);
        Activity add = AppDriver.tap(home, R.id.menu_btnAddRoute);
        assertEquals(RouteAdd3Activity.class, add.getClass());
        return add;
    }

    /** Starts the app with the user's login stored; waits for the login on a busy machine until home shows. */
    public static Activity home(String email, String password) throws Exception {
        AppDriver.storeLogin(email, password);
        Activity home = AppDriver.launch();
        for (int i = 0; i < 10 && !(home instanceof HomeActivity); i++) home = AppDriver.follow(home);
        assertEquals(HomeActivity.class, home.getClass());
        return home;
    }

    /** Fills the start and the end row: each opens the location chooser, takes a typed text's first place. */
    public static void route(Activity add, String from, String to) {
        ViewGroup rows = add.findViewById(R.id.autocomplete_list_view);
        choose(add, rows.getChildAt(0).findViewById(R.id.autocomplete_text), from);
        choose(add, rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.autocomplete_text), to);
    }

    public static void choose(Activity caller, android.view.View field, String text) {
        Activity choose = AppDriver.tap(caller, field);
        AppDriver.type(choose, R.id.edit, text);
        AppDriver.follow(choose);
        ListView places = choose.findViewById(android.R.id.list);
        places.performItemClick(places.getChildAt(0), 0, 0);
        assertEquals(caller, AppDriver.follow(choose));
    }

    /** Opens a date picker, turns its wheel the given number of days on from today and saves. */
    public static void pickDate(Activity activity, int field, int days) {
        AppDriver.tap(activity, field);
        WheelCalendarDaysView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker_wheel);
        wheel.setDate(java.sql.Date.valueOf(LocalDate.now().plusDays(days)));
        save(activity);
    }

    public static void time(int hour, int minute) {
        WheelTimeView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.time_picker_wheel);
        wheel.setTime(hour, minute);
    }

    public static void save(Activity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.follow(activity);
    }

    /** The routes the server stored beside the seed's one (ewa's, seed.json). */
    public static JsonArray routes() throws Exception {
        JsonArray routes = AppDriver.server().stored().getAsJsonArray("routes");
        routes.remove(0);
        return routes;
    }

    public static JsonObject last(JsonArray list) {
        return list.get(list.size() - 1).getAsJsonObject();
    }
}
