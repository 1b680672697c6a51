package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.route.UpcomingTripItem;

/**
 * The home of a user with a route (ewa, seed.json): the pricing card, the unread conversation, the
 * trip with its status line, the invitation once, a reload on the refresh broadcast and on the pushes
 * about a new booking and a new match, and the add button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HomeTest {

    @Test
    public void homeShowsCardsConversationsAndTripsAndReloads() throws Exception {
        AppDriver.storeLogin("ewa.wisniewska@example.com", "haslo789");
        Activity home = AppDriver.launch();
        assertEquals(HomeActivity.class, home.getClass());

        List<String> texts = AppDriver.texts(home);
        assertTrue(texts.toString(), texts.containsAll(List.of(
                "Your price per trip on Gdańsk - Gdynia",
                "New messages", "Pomoc Techniczna", "Witaj w zespole kierowców!",
                "Your rides", "Gdańsk - Gdynia")));
        // status line: a star and the matches, people and the reservations (Iconify glyphs)
        assertEquals("\uf005 0   \uf10d 0", status(home));

        // the invitation the server offers, shown once
        assertTrue(AppDriver.dialogTexts().containsAll(List.of("Zaproś znajomych", "Oboje dostaniecie 10 zł.")));
        AppDriver.tap(home, ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));

        ListView list = home.findViewById(android.R.id.list);
        Object trip = tripRow(list);
        HomeFragment.invalidate(home);
        AppDriver.follow(home);
        assertNotSame("reloaded on the refresh broadcast", trip, tripRow(list));
        assertEquals(List.of(), AppDriver.dialogTexts());

        // anna books a seat every day; the server's push about it makes the home reload
        AppDriver.call("anna.nowak@example.com", "haslo456",
                "/api/rest/v2/reservation/reserve?idRoute=1&rooms=1&dateType=periodic&days=127");
        // the push comes through the broker: run the app on until it has come (seconds on a busy machine)
        for (int i = 0; i < 10 && status(home).endsWith(" 0"); i++) AppDriver.follow(home);
        assertEquals("\uf005 0   \uf10d 1", status(home));

        // jan wants to ride her way every day: the server's push about the match makes the home count it
        AppDriver.call("jan.kowalski@example.com", "haslo123", "/api/rest/v2/route/add-route",
                "gis[from][result]", "Gdańsk", "gis[from][point]", "18.64660 54.35200", "gis[to][result]", "Gdynia",
                "gis[to][point]", "18.53050 54.51890", "gis[distance]", "21000", "gis[duration]", "1800", "type", "person",
                "dateType", "periodic", "days", "127", "tStart", "07:30:00", "tEnd", "08:00:00");
        for (int i = 0; i < 10 && status(home).startsWith("\uf005 0"); i++) AppDriver.follow(home);
        assertEquals("\uf005 1   \uf10d 1", status(home));

        assertEquals(RouteAdd3Activity.class, AppDriver.tap(home, R.id.fab).getClass());
    }

    /** The status line under the trip's caption. */
    private static String status(Activity home) {
        List<String> texts = AppDriver.texts(home);
        return texts.get(texts.indexOf("Gdańsk - Gdynia") + 1);
    }

    private static Object tripRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof UpcomingTripItem) return list.getItemAtPosition(i);
        }
        throw new AssertionError("no trip on the home");
    }
}
