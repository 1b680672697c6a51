/*
 * Makes a past ride after launch and opens the rating form. It then posts a rating for the same
 * reservation through PastRide, outside the open form, so the form's own save comes too late.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A ride is rated once: a rating without stars is not sent, a second one is refused, the receipt then shows it given. */
@RunWith(RobolectricTestRunner.class)
public class RatingRulesTest {

    @Test
    public void aRideIsRatedOnce() throws Exception {
        AppDriver.storeLogin("anna.nowak@example.com", "haslo456");
        Activity home = AppDriver.launch();
        // The reservation id returned here is what PastRide.rate needs to rate the same ride.
        int idReservation = PastRide.make();
        Activity ratings = AppDriver.menu(home, R.string.menu_comments);
        Activity give = AppDriver.tap(ratings, R.id.comment_btn_expose);

        AppDriver.tap(give, R.id.comment_btn_save);
        // With no star chosen, the save sets an error on the stars caption instead of sending.
        assertEquals(give.getString(R.string.comment_expose_choose_rating), ((TextView) give.findViewById(R.id.comment_stars_caption)).getError());
        // This rating goes to the server while the form is still open, so the form does not know
        // the ride is rated.
        PastRide.rate("anna", "haslo456", idReservation, 2, "Z innego telefonu.");
        AppDriver.tap(give, R.id.comment_star3);
        // The tap returns the same activity, so the refused save leaves the form open; the server
        // still holds one rating.
        assertEquals(give, AppDriver.tap(give, R.id.comment_btn_save));
        assertEquals("You have already rated this ride", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppDriver.server().stored().getAsJsonArray("ratings").size());

        give.onBackPressed();
        // Going back and following the app shows the list with nothing left to rate.
        assertTrue(AppDriver.texts(AppDriver.follow(give)).contains(ratings.getString(R.string._nothing_to_expose)));
        Activity receipt = PastRide.openNotification(ratings, "Rozliczenie przejazdu");
        assertTrue(AppDriver.texts(receipt).contains(receipt.getString(R.string.rating_has_been_set)));
    }
}
