/*
 * Walks the forgotten-password path from the public login. The recovery dialog looks the user up
 * by e-mail: an unknown address gives a toast, and a known one opens the phone screen. Its SMS
 * code is read from the user the server stored, not from a message. The password screen then
 * refuses two different entries, while matching ones log the user in on the home screen and store
 * the new SHA-1 on the server. The two static helpers act on whichever dialog ShadowDialog
 * recorded last, and PasswordChangeTest uses them too.
 */
package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.quatavan.AppDriver;
import eu.quatavan.FillPhoneActivity;
import eu.quatavan.HomeActivity;
import eu.quatavan.PasswordChangeActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.OtoSecurity;

/** A forgotten password: the user found by e-mail, the phone verified by SMS code, a new password set, and in with it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

    @Test
    public void theUserFoundByEmailVerifiesThePhoneSetsANewPasswordAndIsInWithIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        Activity login = AppDriver.tap(LoginTest.loginScreen(), R.id.choose_login_public_container);
        AppDriver.tap(login, R.id.login_dialog_forgot_password);
        assertTrue(AppDriver.dialogTexts().contains("Reset password"));

        dialogType(R.id.password_recovery_email, "nikt@example.com");
        dialogOk(login);
        assertEquals("No user has this e-mail address", ShadowToast.getTextOfLatestToast());

        dialogType(R.id.password_recovery_email, "jan.kowalski@example.com");
        Activity phone = dialogOk(login);
        assertEquals(FillPhoneActivity.class, phone.getClass());
        assertTrue(AppDriver.texts(phone).contains("To reset your password, verify your phone number. We will send you a code by text message."));
        // The code comes from the smsCode the server stored for jan, so no SMS broadcast is needed
        // here.
        AppDriver.type(phone, R.id.verify_phone_code, RegisterTest.user(AppDriver.server().stored(), "jan.kowalski@example.com").get("smsCode").getAsString());
        Activity change = AppDriver.tap(phone, R.id.verify_phone_submit);
        assertEquals(PasswordChangeActivity.class, change.getClass());

        AppDriver.type(change, R.id.password_change_password, "nowehaslo1");
        AppDriver.type(change, R.id.password_change_password2, "innehaslo1");
        AppDriver.tap(change, R.id.password_change_submit);
        assertEquals("The passwords do not match", String.valueOf(((EditText) change.findViewById(R.id.password_change_password2)).getError()));

        AppDriver.type(change, R.id.password_change_password2, "nowehaslo1");
        Activity home = AppDriver.tap(change, R.id.password_change_submit);
        assertEquals(HomeActivity.class, home.getClass());
        // jan is user 1, so the session now belongs to the user who reset the password.
        assertEquals(1, OtoSession.getInstance().getUser().idUser);
        assertEquals(OtoSecurity.sha1("nowehaslo1"), RegisterTest.user(AppDriver.server().stored(), "jan.kowalski@example.com").get("passwordSha1").getAsString());
    }

    /** Types the text into the field of the dialog showing now. */
    static void dialogType(int field, String text) {
        // Precondition: the latest dialog holds a view with this id; otherwise edit is null and
        // setText throws.
        EditText edit = ShadowDialog.getLatestDialog().findViewById(field);
        edit.setText(text);
    }

    /** Taps the OK (positive) button of the dialog showing now, then runs the app on. */
    static Activity dialogOk(Activity activity) {
        // button1 is the AlertDialog's positive button. The result is whatever Activity
        // AppDriver.tap hands back, which after the e-mail step is the phone screen.
        return AppDriver.tap(activity, ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
    }
}
