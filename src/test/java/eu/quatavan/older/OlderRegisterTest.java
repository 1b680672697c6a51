/*
 * Drives the registration screen through AppDriver against the test server and checks the outcome
 * by reading the server's stored JSON back, mainly its "users" array. Each test first marks the
 * walkthrough as seen so that launching the app lands on a known screen. The first test submits an
 * e-mail and phone that are already taken and expects field errors and no new stored user. It then
 * submits fresh values, expects an unverified user and the phone screen, enters the stored text
 * message code, and ends logged in on the home screen. The second test fakes the SIM's number and
 * expects the phone to be stored as verified, with no code step.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.RegisterActivity;
import eu.quatavan.VerifyPhoneActivity;
import eu.quatavan.model.OtoPreferences;
import eu.quatavan.model.session.OtoSession;

/** The older registration screen, started by its intent: the server checks the e-mail and phone, stores the user, the phone is verified by the text message code, then the user is logged in. */
@RunWith(RobolectricTestRunner.class)
public class OlderRegisterTest {

    /**
     * Returns the login screen. The walkthrough flag must be set before launch, and the class
     * check makes every test start from the same screen.
     */
    private static Activity loginScreen() throws Exception {
        // The session package's preferences are named in full because the simple name
        // OtoPreferences refers to the imported model class.
        eu.quatavan.model.session.OtoPreferences.getInstance().setWalkthroughSeen(true);
        Activity login = AppDriver.launch();
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /**
     * Scans the server's stored users and returns the first whose "email" matches. It throws an
     * AssertionError when no user matches, so the test fails with the e-mail in its message. Every
     * stored user needs an "email" member, or getAsString fails.
     */
    private static JsonObject storedUser(String email) throws Exception {
        for (var u : AppDriver.server().stored().getAsJsonArray("users")) {
            if (email.equals(u.getAsJsonObject().get("email").getAsString())) return u.getAsJsonObject();
        }
        throw new AssertionError("no user " + email);
    }

    @Test
    public void registrationRefusesATakenEmailThenStoresAUserWhoVerifiesThePhoneAndLogsIn() throws Exception {
        // Starts the registration screen from the login screen with an explicit intent, naming the
        // class inside the app's package.
        Activity register = AppDriver.start(loginScreen(), new Intent().setClassName("eu.quatavan", RegisterActivity.class.getName()));
        assertEquals(RegisterActivity.class, register.getClass());
        AppDriver.type(register, R.id.register_edit_name, "Ewa");
        AppDriver.type(register, R.id.register_edit_surname, "Lis");
        // This e-mail and the phone below belong to an account the server already holds, so this
        // first submission must be refused.
        AppDriver.type(register, R.id.register_edit_email, "jan.kowalski@example.com");
        AppDriver.type(register, R.id.register_edit_password, "tajne123");
        AppDriver.type(register, R.id.register_edit_prephone, "48");
        AppDriver.type(register, R.id.register_edit_phone, "600100200");

        // The user count is taken before the submission so the test can prove that the refused
        // attempt stored nothing.
        int users = AppDriver.server().stored().getAsJsonArray("users").size();
        // tap returns the activity in front after the click, and getting the same screen back
        // means the form did not move on.
        assertEquals(register, AppDriver.tap(register, R.id.register_btn_submit));
        assertEquals("This e-mail address is already registered",
                String.valueOf(register.<TextView>findViewById(R.id.register_edit_email).getError()));
        assertEquals("This phone number is already registered",
                String.valueOf(register.<TextView>findViewById(R.id.register_edit_phone).getError()));
        assertEquals(users, AppDriver.server().stored().getAsJsonArray("users").size());

        // Both colliding fields are replaced with unused values, and the name, surname, password
        // and prefix are kept.
        AppDriver.type(register, R.id.register_edit_email, "ewa.lis@example.com");
        AppDriver.type(register, R.id.register_edit_phone, "601202303");
        Activity verify = AppDriver.tap(register, R.id.register_btn_submit);
        assertEquals(VerifyPhoneActivity.class, verify.getClass());
        JsonObject user = storedUser("ewa.lis@example.com");
        assertEquals("Lis", user.get("surname").getAsString());
        assertEquals("601202303", user.get("phone").getAsString());
        // A typed number is stored as unverified, unlike the number read from the SIM in the
        // second test.
        assertFalse(user.get("phoneVerified").getAsBoolean());

        // The code is read from the server's stored user, standing in for the text message the
        // user would receive.
        AppDriver.type(verify, R.id.verify_phone_code, storedUser("ewa.lis@example.com").get("smsCode").getAsString());
        Activity home = AppDriver.tap(verify, R.id.verify_phone_submit);
        // The verification screen closes and the home screen follows, so verification also logs
        // the new user in.
        assertTrue(verify.isFinishing());
        assertTrue(storedUser("ewa.lis@example.com").get("phoneVerified").getAsBoolean());
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("ewa.lis@example.com", OtoSession.getInstance().getUser().email);
    }

    @Test
    public void aPhoneNumberReadFromTheSimIsRegisteredAsVerified() throws Exception {
        // Gives the emulated SIM a number in international form, which the registration screen can
        // read instead of asking for one.
        TelephonyManager sim = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(sim).setLine1Number("+48605303404");
        eu.quatavan.model.session.OtoPreferences.getInstance().setWalkthroughSeen(true);
        // Launches without the loginScreen helper, so this test does not check which screen comes
        // first.
        Activity register = AppDriver.start(AppDriver.launch(), new Intent().setClassName("eu.quatavan", RegisterActivity.class.getName()));
        AppDriver.type(register, R.id.register_edit_name, "Olga");
        AppDriver.type(register, R.id.register_edit_surname, "Mak");
        AppDriver.type(register, R.id.register_edit_email, "olga.mak@example.com");
        // No prefix or phone is typed; the number comes from the SIM alone.
        AppDriver.type(register, R.id.register_edit_password, "tajne123");

        // A single submission reaches the home screen directly, with no verification screen
        // between.
        Activity home = AppDriver.tap(register, R.id.register_btn_submit);
        assertTrue(storedUser("olga.mak@example.com").get("phoneVerified").getAsBoolean());
        assertEquals(HomeActivity.class, home.getClass());
        // as the profile's logout button does
        OtoSession.getInstance().logout(null);
        AppDriver.follow(home);
    }
}
