/*
 * Removes the active network and checks that launching stops on SplashActivity, with an alert
 * dialog open whose title is the no-connection string.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Without a network the app stays on the splash screen behind the connection dialog. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {

    @Test
    public void noNetworkShowsTheConnectionDialog() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, getActiveNetworkInfo() returns null, which is the offline
        // state the splash has to detect.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals(SplashActivity.class, AppDriver.launch().getClass());
        // The latest alert dialog is taken as the one the splash opened, so no other alert may
        // appear during launch.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection_dialog_title),
                shadowOf(dialog).getTitle().toString());
    }
}
