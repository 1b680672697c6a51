/*
 * Launches against a server whose status is "disabled" and checks that the blocking dialog holds
 * the splash. Tapping its positive button opens the store page but keeps the splash in front. The
 * dialog is still showing after a return from the store and after a back press. The private
 * assertDialog helper matches the latest AlertDialog's title to a string resource.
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

/** The kill switch that boot carries: a disabled app shows the blocking dialog, which offers the store and stays. */
@RunWith(RobolectricTestRunner.class)
public class BootDisabledTest {

    @Test
    public void disabledAppShowsTheBlockingDialog() throws Exception {
        AppDriver.server().setAppStatus("disabled");
        Activity splash = AppDriver.launch();
        assertEquals(SplashActivity.class, splash.getClass());
        assertDialog(R.string.boot_dialog_your_version_is_old);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unlike the deprecated case, the tap yields the splash again and not a next screen.
        assertEquals(SplashActivity.class, AppDriver.tap(splash, dialog.getButton(DialogInterface.BUTTON_POSITIVE)).getClass());
        assertEquals("market://details?id=eu.quatavan", AppDriver.outsideIntents().get(0).getDataString());
        AppDriver.comeBack(splash);
        assertTrue("still blocked after the store", dialog.isShowing());
        // Back is pressed on the dialog itself; it stays up because the dialog is not cancelable.
        dialog.onBackPressed();
        assertTrue("back does not dismiss it", dialog.isShowing());
    }

    private static void assertDialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(title),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
