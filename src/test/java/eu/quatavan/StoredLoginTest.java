/*
 * Stores credentials before launch, so the start goes to HomeActivity with no login screen. The
 * OtoSession singleton then holds the server's user.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.model.session.OtoSession;

/** A start with the login a user left stored: boot, automatic login, then home. */
@RunWith(RobolectricTestRunner.class)
public class StoredLoginTest {

    @Test
    public void storedLoginOpensHomeWithTheUsersSession() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");

        Activity home = AppDriver.launch();

        assertEquals(HomeActivity.class, home.getClass());
        OtoSession session = OtoSession.getInstance();
        assertTrue(session.isLogged());
        // Id 1 and the name are those of the stored user on the test server.
        assertEquals(1, session.getUser().idUser);
        assertEquals("Jan", session.getUser().name);
    }
}
