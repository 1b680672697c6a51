/*
 * Drives the two phone screens. The verification screen is started through AppDriver from the
 * login screen for the stored user with id 2, and its codes are checked against the server's
 * stored "smsCode". The tests cover a wrong code, the right code, and a submission that times out
 * with no network. The number entry screen is built directly with Robolectric, since it only
 * validates its two fields and returns them in its result intent.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.quatavan.AppDriver;
import eu.quatavan.GetPhoneActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.VerifyPhoneActivity;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.model.OtoPreferences;

/**
 * The older phone screens, started by their intents: the number a user gives (prefix and digits),
 * and the verification of a user's phone by the code of the text message the server sent.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderVerifyPhoneTest {

    /**
     * Marks the walkthrough as seen before launch so that the app opens on the login screen.
     */
    private static Activity loginScreen() throws Exception {
        eu.quatavan.model.session.OtoPreferences.getInstance().setWalkthroughSeen(true);
        Activity login = AppDriver.launch();
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /**
     * Linear search of the stored users by e-mail, failing with an AssertionError when none
     * matches.
     */
    private static JsonObject storedUser(String email) throws Exception {
        for (var u : AppDriver.server().stored().getAsJsonArray("users")) {
            if (email.equals(u.getAsJsonObject().get("email").getAsString())) return u.getAsJsonObject();
        }
        throw new AssertionError("no user " + email);
    }

    @Test
    public void verifyPhoneRefusesAWrongCodeAndAcceptsTheServersCode() throws Exception {
        // User id 2 must be the stored anna.nowak account, because the code is read from that user
        // below.
        Intent intent = new Intent().setClassName("eu.quatavan", VerifyPhoneActivity.class.getName())
                .putExtra(VerifyPhoneActivity.KEY_IDUSER, 2);
        Activity verify = AppDriver.start(loginScreen(), intent);
        assertEquals(VerifyPhoneActivity.class, verify.getClass());
        // The code is read before any attempt and used again for the accepted submission.
        String code = storedUser("anna.nowak@example.com").get("smsCode").getAsString();

        // Builds a code that differs from the real one: add 1, wrap at 1000 and pad to three
        // digits, so "999" becomes "000" and "042" becomes "043". This assumes three-digit codes.
        AppDriver.type(verify, R.id.verify_phone_code, String.format("%03d", (Integer.parseInt(code) + 1) % 1000));
        AppDriver.tap(verify, R.id.verify_phone_submit);
        assertEquals("The verification code is not valid", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the screen open so the user can try again.
        assertFalse(verify.isFinishing());

        AppDriver.type(verify, R.id.verify_phone_code, code);
        AppDriver.tap(verify, R.id.verify_phone_submit);
        assertTrue(verify.isFinishing());
        // The right code closes the screen with RESULT_OK for the activity that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // Once the code is accepted, the server clears the stored code to JSON null.
        assertTrue(storedUser("anna.nowak@example.com").get("smsCode").isJsonNull());
    }

    @Test
    public void aCodeSentWithoutNetworkEndsWithAnErrorAfterTheTimeout() throws Exception {
        Activity verify = AppDriver.start(loginScreen(), new Intent().setClassName("eu.quatavan", VerifyPhoneActivity.class.getName())
                .putExtra(VerifyPhoneActivity.KEY_IDUSER, 2));
        // The network is removed only after the screen has started, so only the submit request
        // runs without it.
        shadowOf((ConnectivityManager) verify.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppDriver.type(verify, R.id.verify_phone_code, "123");
        AppDriver.tap(verify, R.id.verify_phone_submit);
        // Runs the main looper one second past OtoApiTask.TIMEOUT, read here as milliseconds, so
        // that the request's timeout fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OtoApiTask.TIMEOUT + 1000));
        AppDriver.follow(verify);
        // A timed-out request is reported as an empty response, and the screen stays open.
        assertEquals(verify.getString(R.string.error_empty_response), ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
    }

    @Test
    public void getPhoneReturnsTheDigitsOfAValidNumberOnly() {
        // Built and set up directly because this screen needs neither the server nor a logged-in
        // user.
        Activity phone = Robolectric.buildActivity(GetPhoneActivity.class,
                new Intent().setClassName("eu.quatavan", GetPhoneActivity.class.getName())).setup().get();
        // A one-digit prefix fails its minimum length, and the spaced number is kept for the
        // second submission.
        AppDriver.type(phone, R.id.get_phone_pre_phone, "4");
        AppDriver.type(phone, R.id.get_phone_phone, "600 100 200");
        phone.findViewById(R.id.get_phone_submit).performClick();
        assertFalse(phone.isFinishing());
        // The prefix error stops the screen from finishing.
        assertEquals("Value is too short", String.valueOf(phone.<TextView>findViewById(R.id.get_phone_pre_phone).getError()));

        AppDriver.type(phone, R.id.get_phone_pre_phone, "48");
        phone.findViewById(R.id.get_phone_submit).performClick();
        assertTrue(phone.isFinishing());
        Intent result = shadowOf(phone).getResultIntent();
        assertEquals("48", result.getStringExtra(GetPhoneActivity.KEY_PRE_PHONE));
        // The result carries the phone's digits with the spaces removed: "600 100 200" gives
        // "600100200".
        assertEquals("600100200", result.getStringExtra(GetPhoneActivity.KEY_PHONE));
    }
}
