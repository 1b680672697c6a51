package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A user with no trips to come (anna, a member of Biuro Centrum) gets the empty home, whose button
 * starts match-me; her menu has her carnet's rides and, without a coupon, no referral. Once she has
 * booked a ride, the home shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HomeEmptyTest {

    @Test
    public void emptyHomeOffersMatchMeAndTheMenuTheCarnetsRides() throws Exception {
        AppDriver.storeLogin("anna.nowak@example.com", "haslo456");
        Activity home = AppDriver.launch();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(AppDriver.texts(home).toString(), AppDriver.texts(home).contains("Find people going your way"));
        assertEquals(MatchMeActivity.class, AppDriver.tap(home, R.id.match_me_btn).getClass());

        List<String> menu = AppDriver.openMenu((FragmentActivity) home);
        assertTrue(menu.toString(), menu.contains("Rides at Biura Centrum"));
        assertFalse(menu.toString(), menu.contains("Free rides"));
        assertEquals(CarnetUpcomingTripsActivity.class, AppDriver.tapText(home, "Rides at Biura Centrum").getClass());

        // booked elsewhere (ewa's route, seed.json): back on the home, her ride shows instead
        AppDriver.call("anna.nowak@example.com", "haslo456",
                "/api/rest/v2/reservation/reserve?idRoute=1&rooms=1&dateType=periodic&days=127");
        List<String> texts = AppDriver.texts(AppDriver.comeBack(home));
        assertTrue(texts.toString(), texts.contains("Gdańsk - Gdynia"));
        assertEquals("a booking counts its one seat", "\uf10d 1", texts.get(texts.indexOf("Gdańsk - Gdynia") + 1));
    }
}
