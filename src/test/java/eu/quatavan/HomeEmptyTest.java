package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user with no trips to come (jan) gets the empty home, whose button starts match-me. */
@RunWith(RobolectricTestRunner.class)
public class HomeEmptyTest {

    @Test
    public void emptyHomeOffersMatchMe() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(AppDriver.texts(home).toString(), AppDriver.texts(home).contains("Find people going your way"));

        assertEquals(MatchMeActivity.class, AppDriver.tap(home, R.id.match_me_btn).getClass());
    }
}
