package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.quatavan.AppDriver;
import eu.quatavan.ChooseModeActivity;
import eu.quatavan.HomeActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.RegisterActivity;
import eu.quatavan.VerifyPhoneActivity;
import eu.quatavan.model.OtoPreferences;
import eu.quatavan.model.session.OtoSession;

/** The older phone verification screen, started by its intent for a user: the code of the text message the server sent. */
@RunWith(RobolectricTestRunner.class)
public class OlderVerifyPhoneTest {

    private static Activity loginScreen() throws Exception {
        eu.quatavan.model.session.OtoPreferences.getInstance().setWalkthroughSeen(true);
        Activity login = AppDriver.launch();
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    private static JsonObject storedUser(String email) throws Exception {
        for (var u : AppDriver.server().stored().getAsJsonArray("users")) {
            if (email.equals(u.getAsJsonObject().get("email").getAsString())) return u.getAsJsonObject();
        }
        throw new AssertionError("no user " + email);
    }

    @Test
    public void verifyPhoneRefusesAWrongCodeAndAcceptsTheServersCode() throws Exception {
        Intent intent = new Intent().setClassName("eu.quatavan", VerifyPhoneActivity.class.getName())
                .putExtra(VerifyPhoneActivity.KEY_IDUSER, 2);
        Activity verify = AppDriver.start(loginScreen(), intent);
        assertEquals(VerifyPhoneActivity.class, verify.getClass());
        String code = storedUser("anna.nowak@example.com").get("smsCode").getAsString();

        AppDriver.type(verify, R.id.verify_phone_code, String.format("%03d", (Integer.parseInt(code) + 1) % 1000));
        AppDriver.tap(verify, R.id.verify_phone_submit);
        assertEquals("The verification code is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());

        AppDriver.type(verify, R.id.verify_phone_code, code);
        AppDriver.tap(verify, R.id.verify_phone_submit);
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertTrue(storedUser("anna.nowak@example.com").get("smsCode").isJsonNull());
    }

}
