package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A deprecated app, as boot says, asks whether to update. */
@RunWith(RobolectricTestRunner.class)
public class BootDeprecatedTest {

    @Test
    public void deprecatedAppShowsTheUpdateDialog() throws Exception {
        AppDriver.server().setAppStatus("deprecated");
        assertEquals(SplashActivity.class, AppDriver.launch().getClass());
        assertDialog(R.string.boot_dialog_update_found);
    }

    private static void assertDialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(title),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
