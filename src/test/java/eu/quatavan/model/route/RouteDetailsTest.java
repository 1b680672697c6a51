/*
 * Searches as a passenger and opens the first ride found, then checks the details of a regular
 * ride. The ride runs every weekday except today, so the page first shows tomorrow with a reserve
 * button. Calling the driver must start a dial intent. Switching to the day after tomorrow must
 * show the passenger's pending reservation instead of the button. Helper methods read view texts,
 * format a date as the header does, and find the date wheel inside the picker dialog.
 */
package eu.quatavan.model.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Date;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.R;
import eu.quatavan.ReservationActivity;
import eu.quatavan.util.DateUtils;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;

/**
 * A found ride's details: the way with its times, the driver, the price and seats; another day of a
 * regular ride from the date picker, with the reservation the passenger already has on that day;
 * calling the driver; booking.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailsTest {

    @Test
    public void passengerReadsARegularRideOnTwoDaysCallsTheDriverAndBooks() throws Exception {
        // every day but today: the next trip is tomorrow's, the passenger has booked the one after
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The weekday mask uses bit 0 for Monday, since getValue is 1 for Monday; 127 sets all
        // seven bits and today's is cleared, so on a Wednesday (3) the mask is 127 & ~4 = 123.
        int idRoute = new OtherDevice("jan.kowalski@example.com", "haslo123")
                .offerRide(null, 127 & ~(1 << (LocalDate.now().getDayOfWeek().getValue() - 1)), 3);
        // The reservation is never accepted, so that day later shows it as waiting for the driver.
        new OtherDevice("anna.nowak@example.com", "haslo456").call("/api/rest/v2/reservation/reserve",
                "idRoute", String.valueOf(idRoute), "dateType", "set", "date", tomorrow.plusDays(1).toString(), "rooms", "1");

        Activity search = SearchTest.search("anna.nowak@example.com", "haslo456", "Warsz", "Legion");
        Activity details = AppDriver.tap(search, search.<ViewGroup>findViewById(R.id.recycler_view).getChildAt(0));
        List<String> texts = AppDriver.texts(details);
        assertTrue(texts.toString(), texts.containsAll(List.of("Piaseczno, Polska", "08:00, departure", "Warszawa, Polska",
                "08:19, estimated time", "Legionowo, Polska", "08:43, arrival", "3 free seats", "Jadę przez centrum")));
        assertEquals("You pay\n11 zł", text(details, R.id.route_details_price));
        assertTrue(texts.toString(), texts.contains("Jan K. offers 3 free seats from Warszawa, Polska to Legionowo, Polska"));
        assertTrue(texts.toString(), text(details, R.id.route_details_header_text).endsWith(day(tomorrow) + "."));
        assertTrue(details.findViewById(R.id.route_details_btn_reserve).isShown());
        assertFalse(details.findViewById(R.id.route_details_res_passenger_footer).isShown());

        // the call opens the dialler with the driver's number
        shadowOf(details).clickMenuItem(R.id.action_call);
        Intent dial = null;
        // The dial intent may start only after work off the main thread, so this polls up to 100
        // rounds, each idling the main looper for 100 ms and sleeping 50 ms; if nothing starts,
        // dial stays null and the next assertion throws.
        for (int i = 0; i < 100 && dial == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48600100200", dial.getDataString());

        assertEquals(ReservationActivity.class, AppDriver.tap(details, R.id.route_details_btn_reserve).getClass());

        // the day after: the passenger's reservation instead of the booking button
        AppDriver.tap(details, R.id.route_details_header_btn_change_date);
        // Sets the picker to the day after tomorrow, the booked day, and then confirms with the
        // dialog's positive button.
        wheel(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setDate(Date.valueOf(tomorrow.plusDays(1)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.follow(details);
        assertTrue(text(details, R.id.route_details_header_text).endsWith(day(tomorrow.plusDays(1)) + "."));
        // The reservation status text replaces the reserve button, which is now hidden.
        assertEquals(details.getString(R.string.reservation_set_waiting_for_driver), text(details, R.id.route_details_res_passenger_text));
        assertFalse(details.findViewById(R.id.route_details_btn_reserve).isShown());
    }

    /** The day wheel in the view's tree. */
    private static WheelCalendarDaysView wheel(View view) {
        // Depth-first search of the view tree that returns the first date wheel found, or null
        // when no branch holds one.
        if (view instanceof WheelCalendarDaysView) return (WheelCalendarDaysView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WheelCalendarDaysView wheel = wheel(((ViewGroup) view).getChildAt(i));
            if (wheel != null) return wheel;
        }
        return null;
    }

    /**
     * Reads the visible text of the TextView with this id.
     */
    private static String text(Activity activity, int id) {
        return activity.<android.widget.TextView>findViewById(id).getText().toString();
    }

    /**
     * Formats the date the way the details header does, weekday, date and month, so the header's
     * ending can be compared with it.
     */
    private static String day(LocalDate date) {
        return DateUtils.format(DateUtils.Format.WEEKDAY_DATE_MONTH, Date.valueOf(date)).toString();
    }
}
