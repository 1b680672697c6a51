/*
 * Uses direct server calls to set up one rating: the second seeded account adds a vehicle route,
 * the logged-in user reserves a seat for tomorrow, and the driver accepts and rates that
 * reservation. The comment list, opened by explicit intent, must show both section headers, the
 * received rating and a pending rate entry. Giving four stars with a comment from the rating
 * screen must return to the list, replace the pending entry and store the rating on the server.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.CommentExposeActivity;
import eu.quatavan.CommentListActivity;
import eu.quatavan.HomeActivity;
import eu.quatavan.R;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.StreamSupport;

/**
 * The older comment list, started by its intent: the ratings the server stored for the user's
 * accepted reservations, and those the user still has to give, one of which the user gives.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentListTest {

    @Test
    public void commentListShowsStoredRatingsAndGivesTheOneToGive() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        assertEquals(HomeActivity.class, home.getClass());
        ServerCalls anna = new ServerCalls("anna.nowak@example.com", "haslo456");
        // The add-route reply holds an "added" object whose first key is the new route's id.
        String idRoute = JsonParser.parseString(anna.addRouteWarsawCracow("vehicle")).getAsJsonObject()
                .getAsJsonObject("added").keySet().iterator().next();
        // A separate call object for the logged-in user's credentials sends the reservation for
        // the day after today, with one seat.
        String idReservation = JsonParser.parseString(new ServerCalls("jan.kowalski@example.com", "haslo123")
                .call("/api/rest/v2/reservation/reserve", "idRoute", idRoute, "dateType", "set",
                        "date", LocalDate.now().plusDays(1).toString(), "rooms", "1"))
                .getAsJsonObject().get("idReservation").getAsString();
        // The reservation has to be accepted before either side can rate it; the driver's rating
        // is the single stored rating checked below.
        anna.call("/api/rest/v2/reservation/manage", "act", "accept", "idReservation", idReservation);
        anna.call("/api/rating/submitCommentByReservation", "idReservation", idReservation, "rating", "5",
                "comment", "Punktualny pasażer");

        Activity comments = AppDriver.start(home, new Intent().setClassName("eu.quatavan", CommentListActivity.class.getName()));
        assertEquals(CommentListActivity.class, comments.getClass());
        List<String> texts = AppDriver.texts(comments);
        assertTrue(texts.toString(), texts.containsAll(List.of("To rate", "Received and given")));
        assertTrue(texts.toString(), texts.contains("Anna N.\nPunktualny pasażer"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Anna N. rated you on the trip from Warszawa")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Rate Anna N. for the trip from Warszawa")));
        assertEquals(1, AppDriver.server().stored().getAsJsonArray("ratings").size());

        // Tapping the first view whose text matches "Rate" opens the rating screen for the pending
        // entry.
        Activity expose = AppDriver.tapText(comments, "Rate");
        assertEquals(CommentExposeActivity.class, expose.getClass());
        assertTrue(AppDriver.texts(expose).stream().anyMatch(t -> t.startsWith("Rate Anna N. for the trip from Warszawa")));
        AppDriver.tap(expose, R.id.comment_expose_star4);
        AppDriver.type(expose, R.id.comment_expose_comment, "Miła podróż");
        // Saving must finish the rating screen and return to the same list instance, which is
        // expected to reload.
        assertEquals(comments, AppDriver.tap(expose, R.id.comment_expose_btn_save));
        texts = AppDriver.texts(comments);
        assertTrue(texts.toString(), texts.contains("Jan K.\nMiła podróż") && texts.stream().noneMatch(t -> t.startsWith("Rate Anna N.")));
        // Checks that the stored rating for this reservation has user 1 as author, the four stars
        // tapped and the typed comment.
        assertTrue(StreamSupport.stream(AppDriver.server().stored().getAsJsonArray("ratings").spliterator(), false)
                .map(JsonElement::getAsJsonObject).anyMatch(r -> r.get("idReservation").getAsString().equals(idReservation)
                        && r.get("idUserFrom").getAsInt() == 1 && r.get("rate").getAsInt() == 4 && "Miła podróż".equals(r.get("comment").getAsString())));
    }
}
