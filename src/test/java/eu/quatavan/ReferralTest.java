/*
 * Opens the free-rides screen from the side menu and checks the seeded coupon texts. It taps the
 * code to copy it, then shares it twice through the share dialog, first as text and then by
 * e-mail. Each share is checked on the intent the app sent outside itself.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Free rides from the side menu (ewa's coupon, seed.json): the code, copying it and sharing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReferralTest {

    @Test
    public void referralShowsTheCouponAndSharesIt() throws Exception {
        AppDriver.storeLogin("ewa.wisniewska@example.com", "haslo789");
        Activity home = AppDriver.launch();
        // The menu must be open before its entry can be tapped by label.
        AppDriver.openMenu((FragmentActivity) home);
        Activity referral = AppDriver.tapText(home, "Free rides");
        assertEquals(FreeCommutingActivity.class, referral.getClass());
        List<String> texts = AppDriver.texts(referral);
        assertTrue(texts.toString(), texts.containsAll(List.of("Give 10 zł, get 10 zł", "EWA10",
                "Share your code EWA10 with friends and co-workers. You will both get 10 zł of credit when they take their first trip.")));

        // Tapping the code copies it; the check reads the first item of the clipboard's primary
        // clip.
        AppDriver.tapText(referral, "EWA10");
        ClipboardManager clipboard = (ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("EWA10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AppDriver.tap(referral, R.id.btn_share);
        AppDriver.tap(referral, ShadowDialog.getLatestDialog().findViewById(R.id.btn_text));
        // The first intent sent outside is a chooser, and the real share intent travels inside it
        // as EXTRA_INTENT.
        Intent text = AppDriver.outsideIntents().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        // The message ends with the app link built on the test server's address.
        assertEquals("Hi, I share rides with this app. Sign up with my code EWA10 and we will both get 10 zł of credit"
                + " after your first trip: http://127.0.0.1:18080/app", text.getStringExtra(Intent.EXTRA_TEXT));

        AppDriver.tap(referral, R.id.btn_share);
        AppDriver.tap(referral, ShadowDialog.getLatestDialog().findViewById(R.id.btn_email));
        // Each share adds one outside intent, so the e-mail chooser is the second, at index 1.
        Intent mail = AppDriver.outsideIntents().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The subject uses the inviting user's first name.
        assertEquals("Ewa invites you to share rides", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
