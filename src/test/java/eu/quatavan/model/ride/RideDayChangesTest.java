package eu.quatavan.model.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

/**
 * The driver changes the time of his regular ride for two days of the week and goes as a
 * passenger on one of them; a day on which a passenger has booked can no longer be changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RideDayChangesTest {

    @Test
    public void driverChangesTheTimeAndHisRoleForChosenDays() throws Exception {
        LocalDate day = LocalDate.now().plusDays(1);
        int days = 1 << (day.getDayOfWeek().getValue() - 1) | 1 << (day.plusDays(1).getDayOfWeek().getValue() - 1);
        OtherDevice jan = new OtherDevice("jan.kowalski@example.com", "haslo123");
        int route = jan.offerRide(null, days, 3);

        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity ride = AppDriver.frames(AppDriver.tapText(AppDriver.launchHome(), "Piaseczno - Legionowo"));
        assertTrue(AppDriver.texts(ride).contains("Departure at 08:00, arrival at 08:43"));

        // 09:30 on both days of the week
        Dialog dialog = changeDialog(ride, R.id.menu_change_time);
        ((WheelTimeView) dialog.findViewById(R.id.time_picker_wheel)).setTime(9, 30);
        // he checks his calendar in another app and comes back: the days and his time stay as they were
        AppDriver.comeBack(ride);
        ListView list = dialog.findViewById(R.id.days_list);
        assertEquals(2, list.getCount());
        AppDriver.tap(ride, list.getChildAt(1).findViewById(R.id.switch1));
        AppDriver.frames(AppDriver.tap(ride, dialog.findViewById(android.R.id.button1)));
        assertTrue(AppDriver.texts(ride).contains("09:30 from Piaseczno, Polska"));
        JsonArray changes = AppDriver.server().stored().getAsJsonArray("tripChanges");
        assertEquals(List.of(day.toString(), "09:30:00", day.plusDays(1).toString(), "09:30:00"), List.of(
                changes.get(0).getAsJsonObject().get("date").getAsString(), changes.get(0).getAsJsonObject().get("tStart").getAsString(),
                changes.get(1).getAsJsonObject().get("date").getAsString(), changes.get(1).getAsJsonObject().get("tStart").getAsString()));

        // a passenger books the second day: it can no longer be changed
        OtherDevice piotr = OtherDevice.register("Piotr", "Lis", "piotr.lis@example.com", "haslo321");
        int booking = piotr.call("/api/rest/v2/reservation/reserve", "idRoute", String.valueOf(route), "rooms", "1", "dateType", "set",
                "date", day.plusDays(1).toString()).get("idReservation").getAsInt();
        jan.call("/api/rest/v2/reservation/manage", "act", "accept", "idReservation", String.valueOf(booking));
        dialog = changeDialog(ride, R.id.menu_change_time);
        list = dialog.findViewById(R.id.days_list);
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().get(3).endsWith("\nCannot be changed, passengers have booked"));
        assertFalse(list.getChildAt(1).findViewById(R.id.switch1).isEnabled());
        AppDriver.tap(ride, dialog.findViewById(android.R.id.button2));

        // as a passenger on the first day: no car of his that day
        dialog = changeDialog(ride, R.id.menu_change_type);
        assertTrue(AppDriver.dialogTexts().containsAll(List.of("I am going as", "Driver", "Passenger", "Driver or passenger")));
        AppDriver.tap(ride, dialog.findViewById(R.id.option_passenger));
        // he confirms and leaves the app at once: the server's answer comes while he is away
        dialog.findViewById(android.R.id.button1).performClick();
        AppDriver.leave(ride);
        AppDriver.follow(ride);
        AppDriver.frames(AppDriver.back(ride));
        assertFalse(dialog.isShowing());
        assertEquals("person", AppDriver.server().stored().getAsJsonArray("tripChanges").get(0).getAsJsonObject().get("routeType").getAsString());
        assertFalse(AppDriver.texts(ride).contains("Skoda Octavia"));
    }

    /** Opens the dialog of the day's action with this button, once it has loaded the trip. */
    private static Dialog changeDialog(Activity ride, int button) {
        RideDayTest.openFabMenu(ride);
        AppDriver.frames(AppDriver.tap(ride, button));
        return ShadowDialog.getLatestDialog();
    }
}
