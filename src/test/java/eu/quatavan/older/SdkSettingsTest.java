/*
 * Drives the SDK settings dialog against the local replacement server. ServerCalls first activates
 * the account for SdkHost's vendor and navigation user. The dialog is then shown in an SdkHost
 * activity and two seek bars are moved. Closing the dialog must write the resulting values into
 * the server's stored navUsers record. AppDriver.follow runs after the host starts and after the
 * dialog is shown, before any view is read.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.sdk.widget.OtoSettingsDialogFragment;

import java.time.Duration;

/**
 * The SDK's settings dialog in the navigation app of a driver with an account: the free seats and
 * the fuel use the driver sets are kept on the device and sent to the server when the dialog closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkSettingsTest {

    @Test
    public void settingsAreSentWhenTheDialogCloses() throws Exception {
        AppDriver.server();
        // Logs in and activates the account for this vendor and navigation user, so the server has
        // a navUsers entry for the settings to land in.
        new ServerCalls("jan.kowalski@example.com", "haslo123").call("/api/user/activateRTR",
                "idUser", "1", "idNavVendor", SdkHost.VENDOR, "idNavUser", SdkHost.NAV_USER);
        SdkHost host = Robolectric.buildActivity(SdkHost.class).setup().get();
        AppDriver.follow(host);
        new OtoSettingsDialogFragment().show(host.getSupportFragmentManager());
        AppDriver.follow(host);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Before any change the seat label reads 3.
        assertEquals("3", ((TextView) settings.findViewById(R.id.lbRoomsValue)).getText().toString());

        ((SeekBar) settings.findViewById(R.id.sbRooms)).setProgress(4);
        ((SeekBar) settings.findViewById(R.id.sbConsumption)).setProgress(3);
        // Progress 4 shows 5 seats, so the seat value is progress plus one. Progress 3 shows 6
        // l/100 km, so fuel use is progress plus three.
        assertEquals("5", ((TextView) settings.findViewById(R.id.lbRoomsValue)).getText().toString());
        assertEquals("6 l/100 km", ((TextView) settings.findViewById(R.id.lbConsumptionValue)).getText().toString());
        // The top cancel button closes the dialog, and closing is what sends the settings; the
        // changed values are not discarded.
        AppDriver.tap(host, settings.findViewById(R.id.btnTopCancel));
        // Three seconds of main-looper time let the closing and its request finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(settings.isShowing());
        JsonObject nav = AppDriver.server().stored().getAsJsonArray("navUsers").get(0).getAsJsonObject();
        // The server stores the values shown, 5 and 6, not the raw progress, and the account stays
        // enabled.
        assertEquals(5, nav.get("rooms").getAsInt());
        assertEquals(6, nav.get("fuelConsumption").getAsInt());
        assertTrue(nav.get("rtrEnabled").getAsBoolean());
    }
}
