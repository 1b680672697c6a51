/*
 * Builds server state through direct calls as other seeded accounts: a driver adds a vehicle
 * route, and the logged-in user follows it and adds a matching passenger route. The first test
 * checks that the monitor screen lists the followed offer and the matched-routes screen lists the
 * driver's route. It also checks that opening the matched routes records that route in the user's
 * stored readMatches. The second test checks that the driver's conversation opens both from the
 * monitor's item menu and by a direct tap on the matched-routes screen, with an earlier message
 * shown.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.quatavan.AppDriver;
import eu.quatavan.ConversationActivity;
import eu.quatavan.HomeActivity;
import eu.quatavan.MatchedRoutesActivity;
import eu.quatavan.MonitorActivity;

import java.util.List;

/**
 * The older monitor screens, started by their intents: the offers a user follows and the routes of
 * others that match the user's own, from the routes the server stored; from either, the user
 * writes to the route's driver.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @Test
    public void monitorListsFollowedOffersAndMatchedRoutesMarkedRead() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        assertEquals(HomeActivity.class, home.getClass());
        String added = new ServerCalls("anna.nowak@example.com", "haslo456").addRouteWarsawCracow("vehicle");
        String idRoute = JsonParser.parseString(added).getAsJsonObject().getAsJsonObject("added").keySet().iterator().next();
        ServerCalls jan = new ServerCalls("jan.kowalski@example.com", "haslo123");
        // Following the route makes it appear on the monitor screen as an offer.
        jan.call("/api/reservations/subscribe", "idRoute", idRoute);
        // A passenger route on the same cities gives the driver's route as a match.
        jan.addRouteWarsawCracow("person");

        Activity monitor = AppDriver.start(home, new Intent().setClassName("eu.quatavan", MonitorActivity.class.getName()));
        assertEquals(MonitorActivity.class, monitor.getClass());
        List<String> offers = AppDriver.texts(monitor);
        assertTrue(offers.toString(), offers.contains("Anna N."));
        assertTrue(offers.toString(), offers.stream().anyMatch(t -> t.startsWith("Warszawa") && t.contains("Kraków")));

        Activity matched = AppDriver.start(monitor, new Intent().setClassName("eu.quatavan", MatchedRoutesActivity.class.getName()));
        assertEquals(MatchedRoutesActivity.class, matched.getClass());
        List<String> routes = AppDriver.texts(matched);
        assertTrue(routes.toString(), routes.contains("Anna N."));
        // Either the raw seat placeholder or any text starting with the seat count is accepted.
        assertTrue(routes.toString(), routes.contains("3 x {oto-seat}") || routes.stream().anyMatch(t -> t.startsWith("3 x")));
        // Lets the screen finish its pending work, so the read mark reaches the server before the
        // stored users are read.
        AppDriver.follow(matched);
        // The first stored user's readMatches must hold exactly this route's id.
        assertEquals("[" + idRoute + "]", AppDriver.server().stored().getAsJsonArray("users").get(0)
                .getAsJsonObject().get("readMatches").toString());
    }

    @Test
    public void driverWrittenToFromMonitorOrMatchedRouteReachesTheConversation() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        ServerCalls ewa = new ServerCalls("ewa.wisniewska@example.com", "haslo789");
        String idRoute = JsonParser.parseString(ewa.addRouteWarsawCracow("vehicle")).getAsJsonObject().getAsJsonObject("added").keySet().iterator().next();
        // ewa wrote to jan (seed id 1) about her route
        ewa.call("/api/rest/v2/conversation/saveMessage", "type", "ROUTE", "idRoute", idRoute, "idUserTo", "1", "message", "Mam jeszcze miejsca");
        ServerCalls jan = new ServerCalls("jan.kowalski@example.com", "haslo123");
        jan.call("/api/reservations/subscribe", "idRoute", idRoute);
        jan.addRouteWarsawCracow("person");

        Activity monitor = AppDriver.start(home, new Intent().setClassName("eu.quatavan", MonitorActivity.class.getName()));
        // On the monitor screen, tapping the driver's row opens a dialog menu rather than a new
        // screen.
        AppDriver.tapText(monitor, "Ewa W.");
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Write to the driver", ((MenuItem) items.getItemAtPosition(1)).getTitle().toString());
        // Position 1 is the item just checked to be titled for writing to the driver.
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        // Follow returns the activity the menu choice started, which must be the conversation.
        Activity conversation = AppDriver.follow(monitor);
        assertEquals(ConversationActivity.class, conversation.getClass());
        List<String> texts = AppDriver.texts(conversation);
        assertTrue(texts.toString(), texts.containsAll(List.of("Conversation with Ewa W.", "Mam jeszcze miejsca")));

        // Starting from the conversation shows that the matched-routes screen does not depend on
        // being opened from the monitor.
        Activity matched = AppDriver.start(conversation, new Intent().setClassName("eu.quatavan", MatchedRoutesActivity.class.getName()));
        // On the matched-routes screen a tap on the driver's name opens the conversation directly,
        // without the menu.
        conversation = AppDriver.tapText(matched, "Ewa W.");
        texts = AppDriver.texts(conversation);
        assertTrue(texts.toString(), conversation instanceof ConversationActivity && texts.containsAll(List.of("Conversation with Ewa W.", "Mam jeszcze miejsca")));
    }
}
