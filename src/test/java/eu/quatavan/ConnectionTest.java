package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import eu.quatavan.rest.service.ServiceFactory;

/**
 * A session left idle past its lifetime is renewed through the splash before the screen the user
 * opened; a call that cannot reach the server shows the app's network dialog, whose Close ends the app
 * (CloseActivity in a cleared task).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ConnectionTest {

    @Test
    public void expiredSessionGoesThroughTheSplashAndNetworkErrorsShowTheDialog() throws Exception {
        AppDriver.storeLogin("ewa.wisniewska@example.com", "haslo789");
        Activity home = AppDriver.launch();
        String session = (String) field("mSessionId").get(null);

        // 24 idle minutes later
        field("mSessionExpiration").set(null, new Date(System.currentTimeMillis() - 1000));
        Activity prices = AppDriver.tapText(home, "Your price per trip on Gdańsk - Gdynia");
        // the splash boots and logs in again (seconds on a busy machine), then opens the prices
        for (int i = 0; i < 10 && !(prices instanceof ReimbursementActivity); i++) prices = AppDriver.follow(prices);
        assertEquals(ReimbursementActivity.class, prices.getClass());
        assertTrue(AppDriver.texts(prices).contains("Calculated for your route Gdańsk - Gdynia"));
        assertTrue(ServiceFactory.isSessionActive());
        assertNotEquals(session, field("mSessionId").get(null));

        AppDriver.server().stop();
        AppDriver.tapText(home, "Your price per trip on Gdańsk - Gdynia");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(List.of("No internet connection", "The app cannot reach its server. Check your connection and try again.",
                "Close", "Try again"), AppDriver.dialogTexts());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent close = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(CloseActivity.class.getName(), close.getComponent().getClassName());
        assertEquals("a task of its own, cleared", Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, close.getFlags());
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = ServiceFactory.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
