/*
 * Logs a seeded user in, opens the home's side menu and checks its texts in order, then taps each
 * item and checks which activity comes up. The same home activity is used for every tap. After a
 * logout the menu is read again, and the items that need an account must lead to the login screen
 * instead.
 */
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

import eu.quatavan.model.session.OtoSession;

/**
 * The side menu of the home (ewa, seed.json): her name, the buttons and items her features give,
 * the unread counts, each item opening its screen; once logged out, the items go through login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MenuTest {

    @Test
    public void menuItemsByFeatureOpenTheirScreens() throws Exception {
        AppDriver.storeLogin("ewa.wisniewska@example.com", "haslo789");
        Activity home = AppDriver.launch();
        // The menu's texts in display order, header name first; each "1" is a separate text placed
        // right after Messages and Notifications, so a change in the unread counts breaks this
        // list.
        assertEquals(List.of("Ewa Wiśniewska", "Search rides", "Add a route", "My rides", "Messages", "1",
                "Notifications", "1", "Ratings", "Profile", "Payments", "Free rides", "Help", "4.1.9"), AppDriver.openMenu((FragmentActivity) home));

        // The header name opens the same profile screen as the Profile item further down.
        assertEquals(ProfileActivity.class, AppDriver.tapText(home, "Ewa Wiśniewska").getClass());
        assertEquals(SearchListActivity.class, AppDriver.tapText(home, "Search rides").getClass());
        assertEquals(RouteAdd3Activity.class, AppDriver.tapText(home, "Add a route").getClass());
        // My rides does not open a screen of its own: the tap ends on HomeActivity again, reached
        // through the splash.
        assertEquals("my rides: the home again, through the splash", HomeActivity.class, AppDriver.tapText(home, "My rides").getClass());
        assertEquals(ConversationListActivity.class, AppDriver.tapText(home, "Messages").getClass());
        assertEquals(NotificationListActivity.class, AppDriver.tapText(home, "Notifications").getClass());
        assertEquals(RatingListActivity.class, AppDriver.tapText(home, "Ratings").getClass());
        assertEquals(ProfileActivity.class, AppDriver.tapText(home, "Profile").getClass());
        assertEquals(PaymentListActivity.class, AppDriver.tapText(home, "Payments").getClass());
        assertEquals(FreeCommutingActivity.class, AppDriver.tapText(home, "Free rides").getClass());

        // The logout happens outside the UI, so follow() is needed afterwards to let the home
        // react before the menu is read again.
        OtoSession.getInstance().logout(null);
        AppDriver.follow(home);
        List<String> loggedOut = AppDriver.openMenu((FragmentActivity) home);
        // Only containment is checked here, so the logged-out order is free; Payments must vanish
        // and Sign in must appear.
        assertTrue(loggedOut.toString(), loggedOut.containsAll(List.of("My rides", "Help", "Sign in")));
        assertFalse(loggedOut.toString(), loggedOut.contains("Payments"));
        // While logged out, an item that needs an account and the Sign in item both land on
        // LoginActivity.
        assertEquals(LoginActivity.class, AppDriver.tapText(home, "My rides").getClass());
        assertEquals(LoginActivity.class, AppDriver.tapText(home, "Sign in").getClass());
    }
}
