package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.route.UpcomingTripItem;

/**
 * The home of a user with a route (ewa, seed.json): the pricing card, the unread conversation, the
 * trip with its status line, the invitation once, a reload on the refresh broadcast and on a match
 * push, and the add button.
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
        assertEquals("\uf005 0   \uf10d 0",
                texts.get(texts.indexOf("Gdańsk - Gdynia") + 1));

        // the invitation the server offers, shown once
        assertTrue(AppDriver.dialogTexts().containsAll(List.of("Zaproś znajomych", "Oboje dostaniecie 10 zł.")));
        AppDriver.tap(home, ShadowDialog.getLatestDialog().findViewById(R.id.btn_close));

        ListView list = home.findViewById(android.R.id.list);
        Object trip = tripRow(list);
        HomeFragment.invalidate(home);
        AppDriver.follow(home);
        assertNotSame(trip, trip = tripRow(list));
        assertEquals(List.of(), AppDriver.dialogTexts());

        AppDriver.server().push(4, "notification/suggestion/new-match", match(), false);
        AppDriver.follow(home);
        assertNotSame(trip, trip = tripRow(list));
        AppDriver.server().push(4, "user/new-notification", new JsonObject(), false);
        AppDriver.follow(home);
        assertSame("no reload on a push home does not listen to", trip, tripRow(list));

        assertEquals(RouteAdd3Activity.class, AppDriver.tap(home, R.id.fab).getClass());
    }

    /** A new match for ewa's route, as the backend sends it. */
    private static JsonObject match() {
        JsonObject notification = new JsonObject();
        notification.addProperty("title", "Nowe dopasowanie");
        notification.addProperty("text", "Ktoś jedzie z Gdańska do Gdyni");
        JsonObject push = new JsonObject();
        push.add("notification", notification);
        push.addProperty("idRoute", 1);
        return push;
    }

    private static Object tripRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof UpcomingTripItem) return list.getItemAtPosition(i);
        }
        throw new AssertionError("no trip on the home");
    }
}
