package eu.quatavan.model.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import eu.quatavan.AppDriver;
import eu.quatavan.NotificationListActivity;
import eu.quatavan.R;

/**
 * Notifications from the side menu, for a new user who has three: the menu's badge counts the
 * unread ones; a tap marks one read, its link buttons resend the verification e-mail and mark
 * that the user has no car, a long tap deletes one and the menu's Remove all the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    @Test
    public void notificationsFromTheMenu() throws Exception {
        AppDriver.call(null, null, "/biuro-centrum/api/rest/v2/auth/register",
                "name", "Ewa", "surname", "Wiśniewska", "email", "ewa@biuro.example.com", "password", "haslo");
        AppDriver.storeLogin("ewa@biuro.example.com", "haslo");
        Activity home = AppDriver.launchHome();
        Activity list = AppDriver.menu(home, R.string.menu_notifications);
        assertEquals(NotificationListActivity.class, list.getClass());
        assertEquals("3", badge(home));
        assertTrue(AppDriver.texts(list).containsAll(List.of("Potwierdź adres e-mail", "Wyślij ponownie",
                "Dodaj zdjęcie", "Dodaj samochód", "Kierowcy z opisanym samochodem są częściej wybierani.", "Nie mam samochodu")));

        AppDriver.tapRow(list, "Potwierdź adres e-mail", false);
        assertEquals(List.of("VERIFY_EMAIL"), stored("unread", false));
        assertEquals("2", badge(home));

        AppDriver.tapText(list, "Wyślij ponownie");
        assertEquals(list.getString(R.string.profile_verify_email_sent), ShadowToast.getTextOfLatestToast());
        JsonObject ewa = AppDriver.server().stored().getAsJsonArray("users").get(4).getAsJsonObject();
        assertFalse(ewa.get("emailVerifyKey").isJsonNull());

        AppDriver.tapText(list, "Nie mam samochodu");
        assertFalse(AppDriver.texts(list).contains("Dodaj samochód"));
        assertEquals(List.of("VERIFY_EMAIL", "ADD_PHOTO"), stored("idUser", 5));

        AppDriver.tapRow(list, "Dodaj zdjęcie", true);
        assertFalse(AppDriver.texts(list).contains("Dodaj zdjęcie"));
        assertEquals(List.of("VERIFY_EMAIL"), stored("idUser", 5));

        AppDriver.tapOption(list, Menu.FIRST);
        assertFalse(AppDriver.texts(list).contains("Potwierdź adres e-mail"));
        assertEquals(List.of(), stored("idUser", 5));
        assertEquals("Rides at Biura Centrum", badge(home));
    }

    /** What follows the Notifications entry of the side menu: its badge, or the next entry. */
    private static String badge(Activity home) {
        List<String> texts = AppDriver.texts(home);
        return texts.get(texts.indexOf("Notifications") + 1);
    }

    /** The types of the stored notifications whose field has the value. */
    private static List<String> stored(String field, Object value) throws Exception {
        List<String> types = new ArrayList<>();
        for (JsonElement n : AppDriver.server().stored().getAsJsonArray("notifications")) {
            if (n.getAsJsonObject().get(field).getAsString().equals(String.valueOf(value))) {
                types.add(n.getAsJsonObject().get("typeId").getAsString());
            }
        }
        return types;
    }
}
