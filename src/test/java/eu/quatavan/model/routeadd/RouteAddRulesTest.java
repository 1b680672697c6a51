/*
 * One test drives the single-screen route add, reached through RouteAddTest.open, with place
 * choosing and stored-route reading taken from RouteAdd3Test. It picks places, sets the term
 * through the picker dialog, sets seats and price through wheels, publishes with a return trip,
 * and then reads the two stored routes back. The package-level helpers open the term picker on its
 * regular-days page, map a day number to its checkbox, and confirm a dialog. Each dialog step
 * calls AppDriver.follow afterwards so the app's pending work runs before the next check.
 */
package eu.quatavan.model.routeadd;

import static eu.quatavan.model.routeadd3.RouteAdd3Test.choose;
import static eu.quatavan.model.routeadd3.RouteAdd3Test.routes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelPlaceView;
import eu.quatavan.widget.wheel.widget.WheelPriceView;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

/**
 * The single-screen route add's pickers and rules: publish waits for a term; the term picker's
 * regular days need at least one day and make the days mask; the seats wheel resets the price wheel,
 * which ends at the maximum price for those seats; without a carnet the confirm dialog offers no
 * broadcast, and its return trip publishes the reversed route once more (here as a passenger, so
 * without seats and price).
 */
@RunWith(RobolectricTestRunner.class)
public class RouteAddRulesTest {

    @Test
    public void pickersSetTheTermSeatsAndPriceAndAReturnTripFollows() throws Exception {
        Activity add = RouteAddTest.open("jan.kowalski@example.com", "haslo123");
        choose(add, add.findViewById(R.id.route_add_place_a_text), "Krak");
        choose(add, add.findViewById(R.id.route_add_place_b_text), "Warsz");
        // Both places are set, but with no term chosen, publish is still disabled.
        assertFalse(add.findViewById(R.id.route_add_btn_publish).isEnabled());

        RecyclerView terms = add.findViewById(R.id.route_add_list_term);
        Dialog picker = termPicker(add, terms);
        // With every day unchecked, OK must be refused.
        for (int i = 1; i <= 7; i++) day(picker, i).setChecked(false);
        // button1 is the dialog's positive button.
        picker.findViewById(android.R.id.button1).performClick();
        assertEquals(add.getString(R.string.route_add_must_choose_at_least_one_day), AppDriver.snackbar(add));
        assertFalse(add.findViewById(R.id.route_add_btn_publish).isEnabled());

        picker = termPicker(add, terms);
        // Only days 2 and 4 are checked. Day i sets bit i-1 of the mask, so the stored days come
        // to 2 + 8 = 10, that is 0b1010.
        for (int i = 1; i <= 7; i++) day(picker, i).setChecked(i == 2 || i == 4);
        ((WheelTimeView) picker.findViewById(R.id.dialog_days_time_picker_wheel)).setTime(6, 45);
        ok(add, picker);
        assertTrue(add.findViewById(R.id.route_add_btn_publish).isEnabled());

        // Opens the seats and price dialog.
        AppDriver.tap(add, R.id.route_add_text_rooms_price);
        Dialog seats = ShadowDialog.getLatestDialog();
        ((WheelPlaceView) seats.findViewById(R.id.route_add_dialog_rooms_wheel)).setCurrentValue(2);
        WheelPriceView price = seats.findViewById(R.id.route_add_dialog_price_wheel);
        // Steps the price wheel until setCurrentItem no longer moves it, which leaves it on its
        // last item, the maximum price. Starting at -1 makes the loop run at least once even when
        // the wheel is on item 0.
        for (int item = -1; item != price.getCurrentItem(); ) {
            item = price.getCurrentItem();
            price.setCurrentItem(item + 1);
        }
        // Worked out: 252 × 0.40 = 100.8, divided by 2 seats is 50.4, times 1.8 is 90.72, which
        // rounds up to 91.
        ok(add, seats);
        // 252 whole km at 0.40 zł shared by 2 seats, times 1.8, rounded up
        assertTrue(AppDriver.texts(add).stream().anyMatch(t -> t.startsWith("2 free seats, 91 per person")));

        AppDriver.tap(add, R.id.route_add_btn_publish);
        // Jan has no carnet, so the confirm dialog hides the broadcast choice.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.broadcast_container).isShown());
        // Asking for the return trip keeps the screen open with the route reversed, ready for a
        // second publish.
        AppDriver.tap(add, ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_return_trip));
        assertFalse(add.isFinishing());
        AppDriver.tap(add, R.id.route_add_btn_type_passenger);
        // Child 6 is a preset departure rather than regular days, so the return route is stored
        // with dateType "set".
        AppDriver.tap(add, terms.getChildAt(6)); // leave in 2 h
        AppDriver.tap(add, R.id.route_add_btn_publish);
        // The return trip's own confirm dialog offers no further return trip.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_return_trip).isShown());
        AppDriver.tap(add, ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));
        assertTrue(add.isFinishing());

        // routes() leaves out the seed's route, so index 0 is the first route published here.
        JsonArray routes = routes();
        assertEquals(2, routes.size());
        JsonObject there = routes.get(0).getAsJsonObject();
        assertEquals("Kraków", there.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals("periodic", there.get("dateType").getAsString());
        assertEquals(0b1010, there.get("days").getAsInt());
        assertEquals("06:45:00", there.get("tStart").getAsString());
        assertEquals(2, there.get("seats").getAsInt());
        assertEquals(91, there.get("price").getAsInt());
        // idCarnet 0, because this user has no carnet.
        assertEquals(0, there.get("idCarnet").getAsInt());
        JsonObject back = routes.get(1).getAsJsonObject();
        assertEquals("Warszawa", back.getAsJsonObject("addressFrom").get("city").getAsString());
        assertEquals("Kraków", back.getAsJsonObject("addressTo").get("city").getAsString());
        assertEquals("person", back.get("type").getAsString());
        assertEquals("set", back.get("dateType").getAsString());
        // A passenger offers no seats.
        assertEquals(0, back.get("seats").getAsInt());
    }

    /** Taps the last row of the term list and swipes the picker to its page of regular days. */
    static Dialog termPicker(Activity add, RecyclerView terms) {
        // The last row of the term list opens the picker.
        AppDriver.tap(add, terms.getChildAt(terms.getChildCount() - 1));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(1, false);
        AppDriver.follow(add);
        return picker;
    }

    /**
     * Maps the 1-based day number to its checkbox. A day outside 1 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    static CheckBox day(Dialog picker, int day) {
        return picker.findViewById(new int[]{R.id.dialog_days_day_1, R.id.dialog_days_day_2, R.id.dialog_days_day_3,
                R.id.dialog_days_day_4, R.id.dialog_days_day_5, R.id.dialog_days_day_6, R.id.dialog_days_day_7}[day - 1]);
    }

    static void ok(Activity activity, Dialog dialog) {
        // Presses the positive button, then lets the app handle the result.
        dialog.findViewById(android.R.id.button1).performClick();
        AppDriver.follow(activity);
    }
}
