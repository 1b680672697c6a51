/*
 * Launches with nothing stored and expects the walkthrough first. After the walkthrough is
 * finished, the login screen must list both carnet names that come from the test server.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A first start: the walkthrough, then the login screen with the carnets the server knows. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartShowsWalkthroughThenLoginWithCarnets() throws Exception {
        Activity walkthrough = AppDriver.launch();
        assertEquals(WalkthroughActivity.class, walkthrough.getClass());

        // Returns the activity that follows the walkthrough, which the next line checks.
        Activity login = AppDriver.finishWalkthrough(walkthrough);
        assertEquals(LoginActivity.class, login.getClass());
        List<String> texts = AppDriver.texts(login);
        // The list is printed on failure so a missing carnet is visible.
        assertTrue(texts.toString(), texts.contains("Biuro Centrum"));
        assertTrue(texts.toString(), texts.contains("Uniwersytet Przykładowy"));
    }
}
