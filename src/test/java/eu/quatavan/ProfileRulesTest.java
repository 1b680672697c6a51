/*
 * Tries profile changes that break the rules, then checks the stored user to confirm that none of
 * them was saved. A partly denied permission request leads to a photo picker without the camera
 * button. The name, e-mail and login checks all fail together on one save. Leaving with unsaved
 * edits opens a warning dialog. An unknown vehicle make is refused with a toast. The stored name,
 * e-mail, login and make keep their old values at the end.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile's rules: a photo from the camera only with the camera allowed; name pattern, unique e-mail and login,
 * unsaved changes, a vehicle make the server knows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void dataAgainstTheRulesIsNotSaved() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity profile = AppDriver.menu(AppDriver.launch(), R.string.menu_profile);

        // Tapping the photo requests permissions, and the activity that asks for them is the one
        // returned here.
        Activity ask = AppDriver.tap(profile, R.id.profile_photo);
        // The permission result is delivered by hand, with the first requested permission denied
        // and the second granted.
        ask.onRequestPermissionsResult(Shadows.shadowOf(ask).getLastRequestedPermission().requestCode,
                Shadows.shadowOf(ask).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AppDriver.follow(ask);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // With that result, the picker hides the camera button and keeps the gallery button.
        assertFalse(picker.findViewById(R.id.photo_dialog_camera_btn).isShown());
        assertTrue(picker.findViewById(R.id.photo_dialog_gallery_btn).isShown());
        AppDriver.tap(profile, picker.getButton(Dialog.BUTTON_NEGATIVE));

        AppDriver.tap(profile, R.id.profile_user);
        AppDriver.type(profile, R.id.profile_user_name, "Jan3");
        // Another user's e-mail is refused as not unique even with different letter case, so the
        // uniqueness check ignores case.
        AppDriver.type(profile, R.id.profile_user_email, "Anna.Nowak@example.com");
        AppDriver.type(profile, R.id.profile_user_login, "anna");
        AppDriver.tap(profile, R.id.profile_user_btn_save);
        // A digit in the name breaks the name pattern.
        assertEquals(profile.getString(R.string.validator_pattern), error(profile, R.id.profile_user_name));
        assertEquals(profile.getString(R.string.validator_email_unique), error(profile, R.id.profile_user_email));
        // All three errors come from a single save, so every field is checked on that one save.
        assertEquals(profile.getString(R.string.validator_login_unique), error(profile, R.id.profile_user_login));
        profile.onBackPressed();
        // Going back with the refused edits still in the form opens the unsaved-changes dialog. It
        // is answered with its negative button, and the profile is used again afterwards.
        AlertDialog unsaved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.profile_unsaved_changes), org.robolectric.Shadows.shadowOf(unsaved).getTitle().toString());
        AppDriver.tap(profile, unsaved.getButton(Dialog.BUTTON_NEGATIVE));

        AppDriver.tap(profile, R.id.profile_vehicle);
        AppDriver.type(profile, R.id.profile_vehicle_mark_model, "Trabant 601");
        AppDriver.tap(profile, R.id.profile_vehicle_btn_save);
        // The server's list of makes does not include this one, so the toast refuses it and names
        // the make.
        assertEquals("Unknown vehicle make: Trabant 601", ShadowToast.getTextOfLatestToast());

        JsonObject jan = AppDriver.server().stored().getAsJsonArray("users").get(0).getAsJsonObject();
        // The stored first user still has the old name, e-mail, login and make.
        assertEquals("Jan jan.kowalski@example.com jan Skoda", jan.get("name").getAsString() + " " + jan.get("email").getAsString() + " "
                + jan.get("login").getAsString() + " " + jan.getAsJsonObject("vehicle").get("mark").getAsString());
    }

    private static String error(Activity activity, int id) {
        // String.valueOf yields "null" when the field has no error.
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }
}
