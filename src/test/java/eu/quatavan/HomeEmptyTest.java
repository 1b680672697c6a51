package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user with no trips to come (anna, a member of Biuro Centrum) gets the empty home, whose button
 * starts match-me; her menu has her carnet's rides and, without a coupon, no referral.
 */
@RunWith(RobolectricTestRunner.class)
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
    }
}
