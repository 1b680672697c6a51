/*
 * Marks the walkthrough as seen without storing a login, so launching lands on the login screen.
 * From there it starts the mode screen by explicit intent and taps the passenger option. The
 * chosen mode must then be stored, home must be the next started activity, and the mode screen
 * must be finishing.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.ChooseModeActivity;
import eu.quatavan.HomeActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.model.OtoPreferences;

/** The older mode screen, started by its intent: the chosen mode is stored and home opens. */
@RunWith(RobolectricTestRunner.class)
public class ChooseModeTest {

    private static Activity loginScreen() throws Exception {
        // This is the session-package preferences class, written out in full because the
        // model-package class of the same name is imported and is read at the assertion below.
        eu.quatavan.model.session.OtoPreferences.getInstance().setWalkthroughSeen(true);
        Activity login = AppDriver.launch();
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    @Test
    public void chooseModeStoresTheModeAndOpensHome() throws Exception {
        Activity choose = AppDriver.start(loginScreen(), new Intent().setClassName("eu.quatavan", ChooseModeActivity.class.getName()));
        assertEquals(ChooseModeActivity.class, choose.getClass());

        choose.findViewById(R.id.choose_mode_passenger_container).performClick();

        assertEquals("PASSENGER", OtoPreferences.getInstance().getString(OtoPreferences.KEY_APP_MODE, null));
        // The next-started-activity queue shows the started target without running it.
        assertEquals(HomeActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        assertTrue(choose.isFinishing());
    }
}
