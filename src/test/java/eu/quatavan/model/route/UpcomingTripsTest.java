/*
 * Two tests seed rides for one user through OtherDevice, log that same user in, start
 * UpcomingTripsActivity by intent from home and read the screen's texts through AppDriver. The
 * first test checks that rides are listed soonest first, that a counters line follows a route's
 * title, and that a tap leads through an actions dialog to RouteDetailsActivity. The second seeds
 * more rides than the list shows and counts the route titles on screen. The h1200dp qualifier
 * gives a tall screen, so every row the list offers can be laid out.
 */
package eu.quatavan.model.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.OtherDevice;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.UpcomingTripsActivity;

/**
 * The list of upcoming trips, which its intent opens (no menu entry leads there): the user's rides
 * soonest first with their counters; a tap offers the trip's actions, and its details open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UpcomingTripsTest {

    @Test
    public void upcomingTripsListAndOpenOne() throws Exception {
        OtherDevice jan = new OtherDevice("jan.kowalski@example.com", "haslo123");
        // This ride goes from Piaseczno to Legionowo with 3 seats, two days ahead; the details
        // check at the end depends on those 3 seats.
        jan.offerRide(LocalDate.now().plusDays(2), null, 3);
        // A single-date ride the other way, one day ahead: it is added second but starts sooner,
        // so it must be listed first.
        jan.call("/api/rest/v2/route/add-route", "gis[from][result]", "Legionowo, Polska", "gis[from][point]", "20.9261 52.401",
                "gis[to][result]", "Piaseczno, Polska", "gis[to][point]", "21.0239 52.0814", "gis[distance]", "36400",
                "gis[duration]", "2620", "type", "vehicle", "dateType", "set", "date", LocalDate.now().plusDays(1).toString(),
                "tStart", "17:00:00", "tEnd", "17:44:00", "rooms", "2", "price", "15");
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launchHome();

        // The activity is started by intent because no menu entry opens it.
        Activity upcoming = AppDriver.start(home, new Intent(home, UpcomingTripsActivity.class));
        List<String> texts = AppDriver.texts(upcoming);
        assertTrue(texts.toString(), texts.contains("Upcoming rides")
                && texts.indexOf("Legionowo - Piaseczno") >= 0 && texts.indexOf("Legionowo - Piaseczno") < texts.indexOf("Piaseczno - Legionowo"));
        // a star with the matches, people with the bookings (Iconify glyphs)
        assertEquals("\uf005 0   \uf10d 0", texts.get(texts.indexOf("Piaseczno - Legionowo") + 1));

        // Tapping the title opens the actions dialog instead of the details.
        AppDriver.tapText(upcoming, "Piaseczno - Legionowo");
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("Your ride", "Show the route"), AppDriver.dialogTexts());
        ListView items = actions.getListView();
        // Position 0 is "Your ride".
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        // follow returns the activity the tap started.
        Activity details = AppDriver.follow(upcoming);
        assertEquals(RouteDetailsActivity.class, details.getClass());
        // The 3 free seats show that the tapped row is the Piaseczno ride, not the 2-seat ride
        // back.
        assertTrue(AppDriver.texts(details).contains("Jan K. offers 3 free seats from Piaseczno, Polska to Legionowo, Polska"));
    }

    @Test
    public void moreTripsThanTheListShowsAreListedOnceUpToItsThreeRows() throws Exception {
        OtherDevice jan = new OtherDevice("jan.kowalski@example.com", "haslo123");
        // Six rides, three to eight days ahead.
        for (int day = 3; day < 9; day++) jan.offerRide(LocalDate.now().plusDays(day), null, 3);
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launchHome();

        List<String> texts = AppDriver.texts(AppDriver.start(home, new Intent(home, UpcomingTripsActivity.class)));
        // Both directions are counted, so the total is 3 whether or not every ride goes the same
        // way.
        assertEquals(texts.toString(), 3, Collections.frequency(texts, "Piaseczno - Legionowo") + Collections.frequency(texts, "Legionowo - Piaseczno"));
    }
}
