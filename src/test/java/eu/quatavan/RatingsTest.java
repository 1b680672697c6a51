/*
 * The driver rates from the menu's list, and the test checks the toast and the updated list. It
 * then marks the process as backgrounded and has the passenger rate through PastRide. It opens the
 * resulting notification, finds her comment on the pager's third page, and checks both ratings the
 * server stored.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Ratings of a past ride: the driver rates the passenger from the menu's list; once he has left the app, the
 * passenger's rating reaches him by push.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingsTest {

    @Test
    public void driverRatesThePassengerAndSeesHerRatingByPush() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        // The ride is created after launch, so the ratings list opened next already contains it.
        int idReservation = PastRide.make();

        Activity ratings = AppDriver.menu(home, R.string.menu_comments);
        // The rating prompt must be the first text of the list.
        assertTrue(String.join("|", AppDriver.texts(ratings)).startsWith("Rate Anna N. for the trip Piaseczno - Warszawa"));
        Activity give = AppDriver.tap(ratings, R.id.comment_btn_expose);
        AppDriver.tap(give, R.id.comment_star5);
        AppDriver.type(give, R.id.comment_comment, "Miła pasażerka.");
        // A successful save closes the form and returns to the list activity.
        assertEquals(ratings, AppDriver.tap(give, R.id.comment_btn_save));
        assertEquals(give.getString(R.string.comment_expose_successful_send), ShadowToast.getTextOfLatestToast());
        // The list now shows nothing to rate and the driver's own comment, prefixed with "You".
        assertTrue(AppDriver.texts(ratings).toString(), AppDriver.texts(ratings).containsAll(List.of("Nothing to rate", "You \"Miła pasażerka.\"")));

        // The app's own process is reported at service importance, not foreground, through the
        // shadowed ActivityManager, so the push that follows is expected as a notification, which
        // the test then opens.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(ratings.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) ratings.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        PastRide.rate("anna", "haslo456", idReservation, 4, "Punktualnie.");
        Activity received = PastRide.openNotification(ratings, "Nowa ocena");
        ((ViewPager) received.findViewById(R.id.pager)).setCurrentItem(2);
        // Following after the page switch lets the third page (index 2) load its content before
        // its texts are read.
        AppDriver.follow(received);
        assertTrue(AppDriver.texts(received).toString(), AppDriver.texts(received).contains("Anna N. \"Punktualnie.\""));

        JsonArray stored = AppDriver.server().stored().getAsJsonArray("ratings");
        // The first stored rating goes from user 1 to user 2 with 5 stars; the ids and the rate
        // are printed as raw JSON numbers, and only the comment is unquoted through getAsString.
        assertEquals("1 2 5 Miła pasażerka.", stored.get(0).getAsJsonObject().get("idUserFrom") + " " + stored.get(0).getAsJsonObject().get("idUserTo")
                + " " + stored.get(0).getAsJsonObject().get("rate") + " " + stored.get(0).getAsJsonObject().get("comment").getAsString());
        // The second stored rating is the passenger's, tied to the same reservation.
        assertEquals(idReservation, stored.get(1).getAsJsonObject().get("idReservation").getAsInt());
    }
}
