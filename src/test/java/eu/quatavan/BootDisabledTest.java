package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The kill switch that boot carries: a disabled app shows the blocking dialog. */
@RunWith(RobolectricTestRunner.class)
public class BootDisabledTest {

    @Test
    public void disabledAppShowsTheBlockingDialog() throws Exception {
        AppDriver.server().setAppStatus("disabled");
        assertEquals(SplashActivity.class, AppDriver.launch().getClass());
        assertDialog(R.string.boot_dialog_your_version_is_old);
    }

    private static void assertDialog(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(title),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
