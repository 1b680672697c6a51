/*
 * Makes the server unavailable and pushes a new-notification event to user 1, so the app's
 * notification fetch fails. It checks that the home screen stays open and shows a toast. It then
 * checks that the last Crashlytics log entry and the single unapproved ACRA report file carry the
 * user, breadcrumb, URL and error.
 */
package eu.quatavan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;

/**
 * A server error met in the background (a notification push while the server is down) is shown, and
 * reported silently to ACRA and Crashlytics with the logged-in user, the last screen step and the
 * failed call; the app goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void serverErrorIsReportedSilentlyWithUserAndBreadcrumb() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity home = AppDriver.launch();
        // The server goes down before the push, so the fetch the push triggers gets a 503; it is
        // restored afterwards for the checks below.
        AppDriver.server().setAvailable(false);
        AppDriver.server().push(1, "user/new-notification", new JsonObject(), false);
        Activity shown = AppDriver.follow(home);
        AppDriver.server().setAvailable(true);

        assertEquals(HomeActivity.class, shown.getClass());
        // The error does not close the screen.
        assertFalse(shown.isFinishing());
        // The 503 reaches the user only as this toast.
        assertEquals("Service unavailable", ShadowToast.getTextOfLatestToast());

        // The expected URL of the failed call, on the test server's base address.
        String url = "url=" + AppDriver.server().getBaseUrl() + "/api/rest/v2/notification/getNotifications";
        List<ShadowLog.LogItem> recorded = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        // Only the most recent entry logged under the Crashlytics tag is checked.
        String crashlytics = recorded.get(recorded.size() - 1).msg;
        for (String part : new String[] {"userId=1", "email=jan.kowalski@example.com", "breadcrumb=eu.quatavan.HomeActivity:onResume()", url, "class=RestError"}) {
            assertTrue(crashlytics, crashlytics.contains(part));
        }

        Application app = RuntimeEnvironment.getApplication();
        // Unapproved ACRA reports are files in this private app directory; exactly one file means
        // the error was reported once.
        File[] reports = app.getDir("ACRA-unapproved", Context.MODE_PRIVATE).listFiles();
        assertEquals(1, reports.length);
        JsonObject report = JsonParser.parseString(Files.readString(reports[0].toPath())).getAsJsonObject();
        assertEquals("true", report.get("IS_SILENT").getAsString());
        // The stack trace begins with the Retrofit error carrying status 503.
        assertTrue(report.get("STACK_TRACE").getAsString().startsWith("retrofit.RetrofitError: 503"));
        JsonObject custom = report.getAsJsonObject("CUSTOM_DATA");
        assertEquals("1", custom.get("idUser").getAsString());
        assertEquals("jan.kowalski@example.com", custom.get("email").getAsString());
        assertEquals("eu.quatavan.HomeActivity:onResume()", custom.get("breadcrumb").getAsString());
        // The custom message starts with "HTTP, " and then the same URL part used in the
        // Crashlytics check.
        assertTrue(custom.get("msg").getAsString(), custom.get("msg").getAsString().startsWith("HTTP, " + url));
    }
}
