/*
 * Drives the profile's change-password dialog from start to finish. A wrong current password
 * leaves an error on the verify field. The right one moves the dialog on to the new-password
 * fields, and the change ends in a toast. The new password is then checked as a SHA-1 hash in two
 * places, the user stored on the server behind AppDriver.server() and the user kept in
 * OtoPreferences, so both copies must agree.
 */
package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.util.OtoSecurity;

/** A password change from the profile: the current password checked first, a wrong one refused. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    @Test
    public void aWrongCurrentPasswordIsRefusedTheRightOneLetsANewOneBeSet() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity profile = AppDriver.menu(AppDriver.launch(), R.string.menu_profile);
        AppDriver.tap(profile, R.id.profile_change_password);
        assertTrue(AppDriver.dialogTexts().contains("Change password"));
        // The verify field may only appear once the dialog has loaded, so the app is run on at
        // most ten times, re-reading the latest dialog each round; the bound keeps the loop from
        // spinning if the field never shows.
        for (int i = 0; i < 10 && !ShadowDialog.getLatestDialog().findViewById(R.id.verify_password).isShown(); i++) {
            AppDriver.follow(profile);
        }

        PasswordRecoveryTest.dialogType(R.id.verify_password, "zlehaslo1");
        PasswordRecoveryTest.dialogOk(profile);
        // String.valueOf turns a missing error (null) into "null", so the assert fails with a
        // readable message instead of a NullPointerException.
        assertEquals("Incorrect password", String.valueOf(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.verify_password)).getError()));

        PasswordRecoveryTest.dialogType(R.id.verify_password, "haslo123");
        PasswordRecoveryTest.dialogOk(profile);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.set_password).isShown());
        PasswordRecoveryTest.dialogType(R.id.set_password, "nowehaslo1");
        PasswordRecoveryTest.dialogType(R.id.set_password2, "nowehaslo1");
        PasswordRecoveryTest.dialogOk(profile);

        assertEquals("Your password has been changed", ShadowToast.getTextOfLatestToast());
        assertEquals(OtoSecurity.sha1("nowehaslo1"), RegisterTest.user(AppDriver.server().stored(), "jan.kowalski@example.com").get("passwordSha1").getAsString());
        assertEquals(OtoSecurity.sha1("nowehaslo1"), OtoPreferences.getInstance().getUser().passwordHash);
    }
}
