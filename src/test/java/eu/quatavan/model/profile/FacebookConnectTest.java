/*
 * Connects a Facebook account from the profile without reaching Facebook. Setting the SDK executor
 * to FacebookTest.HELD::add makes the SDK store its tasks instead of running them. After logging
 * in, opening the profile and tapping the Facebook switch, the test calls the profile fragment's
 * login callback with a user and response built by FacebookTest. AppDriver.follow then lets the
 * app finish its call to the server, and the test checks the toast, the hidden switch and the fbId
 * the server stored.
 */
package eu.quatavan.model.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.facebook.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.model.account.FacebookTest;
import eu.quatavan.model.account.RegisterTest;

/**
 * Connecting Facebook from the profile: Facebook, which cannot be reached here, answers through the SDK's
 * callback with the signed-in user (the test gives it), whom the server connects to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookConnectTest {

    @Test
    public void theUserFacebookAnswersWithIsConnectedToTheAccount() throws Exception {
        // The executor only collects the SDK's tasks, so no network work starts and the answer
        // comes only from the callback called below.
        Settings.setExecutor(FacebookTest.HELD::add);
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity profile = AppDriver.menu(AppDriver.launch(), R.string.menu_profile);
        AppDriver.tap(profile, R.id.profile_verify_fb_switch);

        // The profile's home fragment sits in the activity's content view, so it is found by
        // android.R.id.content and its callback is reached directly.
        ProfileHomeFragment home = (ProfileHomeFragment) ((FragmentActivity) profile).getSupportFragmentManager().findFragmentById(android.R.id.content);
        home.mFbLoginCallback.onCompleted(FacebookTest.user("{'id': '5006007008', 'name': 'Jan Kowalski', 'first_name': 'Jan',"
                + " 'last_name': 'Kowalski', 'email': 'jan.kowalski@example.com'}"), FacebookTest.answer());
        // Lets the app's pending server call and UI updates finish before the results are checked.
        AppDriver.follow(profile);

        assertEquals("Your social network account has been connected", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.findViewById(R.id.profile_verify_fb_switch).isShown());
        assertEquals("5006007008", RegisterTest.user(AppDriver.server().stored(), "jan.kowalski@example.com").get("fbId").getAsString());
    }
}
