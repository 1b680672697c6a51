/*
 * Logs in, opens the Help sheet from the side menu and checks its buttons in order. Phone and
 * e-mail go out as intents to other apps. The support chat opens a conversation with user 3. The
 * FAQ button loads the server's help page into a WebView, and that page is then fetched over HTTP
 * to check that it is really served. sheet() always takes the latest dialog, so the Help sheet is
 * reopened before each button.
 */
package eu.quatavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import eu.quatavan.model.conversation.ConversationFragment;

/**
 * Help from the side menu: the support phone and e-mail handed to other apps, the chat with the
 * support user, and the FAQ page of the server in the help screen's WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HelpTest {

    @Test
    public void helpMenuOffersSupportAndTheFaq() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        AppDriver.openMenu((FragmentActivity) home);
        AppDriver.tapText(home, "Help");
        assertEquals(List.of("Frequently asked questions", "Write to support", "Call support", "E-mail support", "Close"),
                AppDriver.dialogTexts());

        // boot's support contacts (seed.json), in the user's language
        AppDriver.tap(home, sheet().findViewById(R.id.btn_support_phone));
        // Intents sent to other apps pile up in order: the dial is the first, the e-mail the
        // second.
        Intent dial = AppDriver.outsideIntents().get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48 22 100 20 30", dial.getDataString());
        AppDriver.tap(home, sheet().findViewById(R.id.btn_support_email));
        // The send intent arrives wrapped in the outer intent's EXTRA_INTENT, as a chooser carries
        // it.
        Intent mail = AppDriver.outsideIntents().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"pomoc@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Reopened so the latest dialog is the Help sheet again.
        AppDriver.tapText(home, "Help");
        Activity chat = AppDriver.tap(home, sheet().findViewById(R.id.btn_support_user));
        assertEquals(ConversationActivity.class, chat.getClass());
        // The default of 0 makes a missing extra fail instead of passing.
        assertEquals(3, chat.getIntent().getIntExtra(ConversationFragment.KEY_USER_ID, 0));

        AppDriver.tapText(home, "Help");
        Activity help = AppDriver.tap(home, sheet().findViewById(R.id.btn_faq));
        assertEquals(HelpActivity.class, help.getClass());
        String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        // Port 18080 on the loopback address is where the test server listens.
        assertEquals("http://127.0.0.1:18080/help/", url);
        // The WebView shadow records the URL but loads nothing, so the page is fetched directly.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Frequently asked questions</h1>"));
        }
    }

    /**
     * Returns whatever dialog was shown last, with no check that it is the Help sheet.
     */
    private static Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }
}
