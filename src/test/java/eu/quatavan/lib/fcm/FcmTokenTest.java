package eu.quatavan.lib.fcm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.model.session.OtoSession;

/**
 * After login the app sends its Firebase token, which the server keeps for the user; a new token
 * that Firebase hands the app is sent again; after logout a new token no longer reaches the user.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tokenIsSentAfterLoginAndAgainWhenNewUntilLogout() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), janToken());

        newToken("token-2", home);
        assertEquals("token-2", janToken());

        // as the profile's logout button does
        OtoSession.getInstance().logout(null);
        AppDriver.follow(home);
        newToken("token-3", home);
        assertEquals("token-2", janToken());
    }

    /** Firebase hands the app a new token through its messaging service. */
    private void newToken(String token, Activity current) {
        app.startService(new Intent(app, FcmListenerService.class)
                .setAction("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        AppDriver.follow(current);
    }

    private static String janToken() throws Exception {
        return AppDriver.server().stored().getAsJsonArray("users").get(0).getAsJsonObject().get("pushToken").getAsString();
    }
}
