package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.OtoSecurity;

/** A start with the login a user left stored: boot, automatic login, then home. */
@RunWith(RobolectricTestRunner.class)
public class StoredLoginTest {

    @Test
    public void storedLoginOpensHomeWithTheUsersSession() throws Exception {
        OtoPreferences preferences = OtoPreferences.getInstance();
        preferences.setWalkthroughSeen(true);
        OtoPreferences.User user = preferences.getUser();
        user.email = "jan.kowalski@example.com";
        user.passwordHash = OtoSecurity.sha1("haslo123");
        user.autologin = true;
        user.save();

        Activity home = AppDriver.launch();

        assertEquals(HomeActivity.class, home.getClass());
        OtoSession session = OtoSession.getInstance();
        assertTrue(session.isLogged());
        assertEquals(1, session.getUser().idUser);
        assertEquals("Jan", session.getUser().name);
    }
}
