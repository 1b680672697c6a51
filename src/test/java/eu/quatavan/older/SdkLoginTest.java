/*
 * Opens the SdkHost and fills its join dialog with the e-mail of the stored account with id 1. It
 * expects the SDK to close that dialog and show a login dialog with the e-mail already entered. A
 * wrong password shows an error and leaves the navigation user unlinked, with idUser 0. The right
 * password closes the dialog, opens the session logged in, and links the navigation user to
 * account 1.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.model.SdkSessionState;

/**
 * The SDK in a navigation app whose user joins with the e-mail of an account: the SDK asks to log in
 * to that account instead, and the login dialog joins the navigation user to it once the password
 * is right.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {

    @Test
    public void joiningWithAnAccountsEmailLogsInToIt() throws Exception {
        // The test server is set up before the host creates the SDK session.
        AppDriver.server();
        SdkHost host = Robolectric.buildActivity(SdkHost.class).setup().get();
        // Lets the session finish opening, so its OPENED state has shown the join dialog.
        AppDriver.follow(host);
        Dialog join = ShadowDialog.getLatestDialog();
        // The invitation's join button reveals the form fields filled below.
        AppDriver.tap(host, join.findViewById(R.id.inviteJoin));
        type(join, R.id.editName, "Jan");
        type(join, R.id.editSurname, "Kowalski");
        // This e-mail belongs to an existing account, which sends the SDK to log in instead of
        // registering.
        type(join, R.id.editEmail, "jan.kowalski@example.com");
        type(join, R.id.editPrefix, "48");
        type(join, R.id.editPhone, "600200300");
        ((CheckBox) join.findViewById(R.id.chkAcceptTerms)).setChecked(true);
        AppDriver.tap(host, join.findViewById(R.id.btnApply));

        // The newest dialog is now the login dialog, which replaced the join dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        assertFalse(join.isShowing());
        assertEquals("jan.kowalski@example.com", ((TextView) login.findViewById(R.id.editLogin)).getText().toString());
        type(login, R.id.editPassword, "haslo");
        AppDriver.tap(host, login.findViewById(R.id.btnApply));
        // The error is a dialog of its own, and its text ends with a newline.
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("Wrong login or password\n"));
        // idUser 0 means that the navigation user is not yet linked to any account.
        assertEquals(0, AppDriver.server().stored().getAsJsonArray("navUsers").get(0).getAsJsonObject().get("idUser").getAsInt());

        // The error dialog is closed before retrying, so that the next latest dialog is not the
        // old error.
        ShadowDialog.getLatestDialog().dismiss();
        type(login, R.id.editPassword, "haslo123");
        AppDriver.tap(host, login.findViewById(R.id.btnApply));
        AppDriver.follow(host);
        assertFalse(login.isShowing());
        assertEquals(SdkSessionState.OPENED_LOGGED, SdkSession.getActiveSession().getState());
        // The navigation user is now linked to account 1, the account that owns the e-mail.
        assertEquals(1, AppDriver.server().stored().getAsJsonArray("navUsers").get(0).getAsJsonObject().get("idUser").getAsInt());
    }

    /**
     * Sets the text directly, with no key events, which is enough for the dialog to read the field
     * on submit.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
