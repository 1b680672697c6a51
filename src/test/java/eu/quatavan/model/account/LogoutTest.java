/*
 * Starts logged in from stored credentials, opens the profile and logs out, then checks the result
 * on three sides. The server now reports the same session id offline, the stored user has no
 * email, hash or autologin, and a fresh launch lands on login. authStatus asks the server about a
 * session by sending its id as the PHPSESSID cookie.
 */
package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.service.ServiceFactory;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Logout from the profile: the server's session ends, the stored credentials go, the next start asks to log in. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsTheSessionClearsTheCredentialsAndTheNextStartShowsTheLogin() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity profile = AppDriver.menu(AppDriver.launch(), R.string.menu_profile);
        // The session id is a private static field of ServiceFactory, read by reflection and kept
        // so it can be checked after logout.
        Field sessionId = ServiceFactory.class.getDeclaredField("mSessionId");
        sessionId.setAccessible(true);
        String session = (String) sessionId.get(null);
        assertEquals("online", authStatus(session));

        Activity login = AppDriver.tap(profile, R.id.profile_logout);

        assertEquals(LoginActivity.class, login.getClass());
        // This is the same id as before logout, so the server ended that session rather than the
        // app merely forgetting it.
        assertEquals("offline", authStatus(session));
        OtoPreferences.User stored = OtoPreferences.User.restore(OtoPreferences.getInstance());
        assertNull(stored.email);
        assertNull(stored.passwordHash);
        assertFalse(stored.autologin);
        assertEquals(LoginActivity.class, AppDriver.launch().getClass());
    }

    /** What the server's checkLogin answers for the session with this id. */
    private static String authStatus(String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/rest/v2/auth/checkLogin").openConnection();
        connection.setRequestProperty("Cookie", "PHPSESSID=" + session);
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The answer is JSON whose authStatus field is read as a string.
        return JsonParser.parseString(body).getAsJsonObject().get("authStatus").getAsString();
    }
}
