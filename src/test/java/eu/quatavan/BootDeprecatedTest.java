/*
 * Drives the app from launch against the test server with its status set to "deprecated", and
 * walks the update dialog's two buttons in turn. The positive button must hand the store page to
 * another app and leave the same dialog showing once the splash is resumed. The negative button
 * must let start-up go on. assertDialog checks the title of the latest AlertDialog, so it only
 * works after that dialog has been shown.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A deprecated app, as boot says, asks whether to update: yes opens the store and asks again on return, no goes on. */
@RunWith(RobolectricTestRunner.class)
public class BootDeprecatedTest {

    @Test
    public void deprecatedAppShowsTheUpdateDialog() throws Exception {
        // Set before launching so the status is in place when the splash boots.
        AppDriver.server().setAppStatus("deprecated");
        Activity splash = AppDriver.launch();
        assertEquals(SplashActivity.class, splash.getClass());
        assertDialog(R.string.boot_dialog_update_found);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // get(0) assumes nothing earlier in this test went to another app.
        AppDriver.tap(splash, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("market://details?id=eu.quatavan", AppDriver.outsideIntents().get(0).getDataString());
        // Resuming the splash stands for coming back from the store.
        AppDriver.comeBack(splash);
        assertTrue("asked again after the store", dialog.isShowing());
        // a first start goes on to the walkthrough
        assertEquals(WalkthroughActivity.class, AppDriver.tap(splash, dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).getClass());
    }

    /**
     * The title is compared as resolved text, so a string change in the resources does not break
     * the test.
     */
    private static void assertDialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(title),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
