/*
 * Opens the SdkHost with a Polish SIM whose number is set and completes its join dialog for a new
 * user. It checks that the prefix is filled from the SIM's country and that the phone field is
 * hidden. A submission without accepting the terms is refused with an error on the checkbox. The
 * accepted submission stores a new user with the SIM's number marked verified, links the stored
 * navigation user to that user, and opens the session logged in.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.model.SdkSessionState;

/**
 * The SDK in a navigation app whose user has no account: the join dialog registers one, joined to
 * the navigation user, and the SDK's session opens logged in. The phone's own number (a Polish SIM)
 * is taken as it is, validated, and not asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRegisterTest {

    @Test
    public void joinDialogRegistersTheNavigationUser() throws Exception {
        // The test server is set up before the host opens the SDK's session.
        AppDriver.server();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The country code "pl" lets the dialog derive the prefix "48", and the number is given
        // without a prefix.
        shadowOf(phone).setNetworkCountryIso("pl");
        shadowOf(phone).setLine1Number("600100200");
        SdkHost host = Robolectric.buildActivity(SdkHost.class).setup().get();
        AppDriver.follow(host);
        Dialog join = ShadowDialog.getLatestDialog();
        // The route passed in the dialog's arguments appears among its texts.
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("Kraków"));
        AppDriver.tap(host, join.findViewById(R.id.inviteJoin));

        type(join, R.id.editName, "Piotr");
        type(join, R.id.editSurname, "Zieliński");
        type(join, R.id.editEmail, "piotr.zielinski@example.com");
        assertEquals("48", ((TextView) join.findViewById(R.id.editPrefix)).getText().toString());
        // The phone field is hidden because the SIM's number is used.
        assertEquals(View.GONE, join.findViewById(R.id.editPhone).getVisibility());
        AppDriver.tap(host, join.findViewById(R.id.btnApply));
        // Without accepted terms, the submission stops at an error on the checkbox.
        assertEquals("Accept the terms to join", ((CheckBox) join.findViewById(R.id.chkAcceptTerms)).getError());

        ((CheckBox) join.findViewById(R.id.chkAcceptTerms)).setChecked(true);
        AppDriver.tap(host, join.findViewById(R.id.btnApply));
        AppDriver.follow(host);
        assertFalse(join.isShowing());
        assertEquals(SdkSessionState.OPENED_LOGGED, SdkSession.getActiveSession().getState());
        JsonObject stored = AppDriver.server().stored();
        // The newly registered user is the last one in the stored list.
        JsonObject user = stored.getAsJsonArray("users").get(stored.getAsJsonArray("users").size() - 1).getAsJsonObject();
        assertEquals("piotr.zielinski@example.com", user.get("email").getAsString());
        // The SIM's number is stored under the derived prefix and marked verified, since it was
        // not typed.
        assertEquals("48 600100200 true", user.get("prePhone").getAsString() + " " + user.get("phone").getAsString()
                + " " + user.get("phoneVerified"));
        JsonObject nav = stored.getAsJsonArray("navUsers").get(0).getAsJsonObject();
        assertEquals(SdkHost.NAV_USER, nav.get("navIdUser").getAsString());
        // The navigation user is linked by the new user's stored id.
        assertEquals(user.get("id"), nav.get("idUser"));
    }

    /**
     * Sets the text directly on the dialog's field, with no key events.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
