/*
 * Logs in a stored user, grants camera and storage permissions, opens the profile screen and takes
 * a photo through the picker's camera button. The first test follows the picture file back in the
 * camera's result intent and through the picker's confirm button to the server. There the user's
 * picture must be marked "new" and its URL must serve PNG data. The second test recreates the
 * camera screen after the shot and checks that the file survives.
 */
package eu.quatavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/** A profile photo from the camera: the picker opens the camera, whose picture file is uploaded and registered. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void pictureFromTheCameraBecomesTheProfilePhoto() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        // Granted up front so no permission request stands between the tap and the camera screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity profile = AppDriver.menu(AppDriver.launch(), R.string.menu_profile);
        AppDriver.tap(profile, R.id.profile_photo);
        // Kept as an AlertDialog because its positive button is needed after the camera returns.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Activity camera = AppDriver.tap(profile, picker.findViewById(R.id.photo_dialog_camera_btn));
        AppDriver.tap(camera, R.id.btn_take_photo);

        assertEquals(profile, AppDriver.tap(camera, R.id.btn_submit));
        // A non-empty file shows the shot was written to disk, not only held in memory.
        File picture = (File) shadowOf(camera).getResultIntent().getSerializableExtra(CameraActivity.KEY_FILE);
        assertTrue(picture.length() > 0);
        // The upload starts only on this confirm, not when the camera returns.
        AppDriver.tap(profile, picker.getButton(Dialog.BUTTON_POSITIVE));

        assertTrue(String.join("|", AppDriver.texts(profile)).contains(profile.getString(R.string.photo_new_text)));
        // Reads the server's stored data, where the first user entry is expected to carry the new
        // picture.
        JsonObject photo = AppDriver.server().stored().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("picture");
        assertEquals("new", photo.get("status").getAsString());
        try (InputStream in = new URL(photo.get("url").getAsString()).openStream()) {
            // Only the first four bytes are compared: 0x89 followed by "PNG", the start of the PNG
            // signature.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(in.readAllBytes(), 4));
        }
    }

    @Test
    public void pictureTakenBeforeThePhoneIsTurnedIsKept() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity profile = AppDriver.menu(AppDriver.launch(), R.string.menu_profile);
        AppDriver.tap(profile, R.id.profile_photo);
        Activity camera = AppDriver.tap(profile, ShadowDialog.getLatestDialog().findViewById(R.id.photo_dialog_camera_btn));
        AppDriver.tap(camera, R.id.btn_take_photo);

        // The turned screen is a new instance, so later taps must use the returned activity.
        camera = AppDriver.turn(camera);
        assertEquals(profile, AppDriver.tap(camera, R.id.btn_submit));
        assertTrue(((File) shadowOf(camera).getResultIntent().getSerializableExtra(CameraActivity.KEY_FILE)).length() > 0);
    }
}
