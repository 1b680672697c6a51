/*
 * Walks one logged-in user through the profile screen via AppDriver: edit name and e-mail, switch
 * on verification, set a vehicle, change the carnet department. It then checks the texts on
 * screen, the latest toast and that user's record in the server's stored JSON.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profile from the menu: user data, vehicle, carnet position, e-mail verification; saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void userDataVehicleAndPositionAreSavedAndANewEmailIsVerified() throws Exception {
        AppDriver.storeLogin("anna.nowak@example.com", "haslo456");
        Activity profile = AppDriver.menu(AppDriver.launch(), R.string.menu_profile);
        // The texts are joined with "|", so the label and "Not set" must be on two lines of one
        // view and cannot match across two views.
        assertTrue(String.join("|", AppDriver.texts(profile)).contains("Vehicle\nNot set"));

        AppDriver.tap(profile, R.id.profile_user);
        AppDriver.type(profile, R.id.profile_user_name, "Anna Maria");
        AppDriver.type(profile, R.id.profile_user_email, "anna.nowak@poczta.example.com");
        AppDriver.tap(profile, R.id.profile_user_btn_save);
        // The verification switch is turned on only after the new e-mail is saved, so the
        // confirmation toast checked below refers to the new address.
        AppDriver.tap(profile, R.id.profile_verify_email_switch);
        AppDriver.tap(profile, R.id.profile_vehicle);
        AppDriver.type(profile, R.id.profile_vehicle_mark_model, "toyota yaris");
        AppDriver.type(profile, R.id.profile_vehicle_color, "czerwony");
        AppDriver.tap(profile, R.id.profile_vehicle_btn_save);
        AppDriver.tap(profile, R.id.profile_carnet);
        AppDriver.type(profile, R.id.profile_user_carnet_department, "Kadry");
        // The carnet section saves through the same save-button id as the user-data section.
        AppDriver.tap(profile, R.id.profile_user_btn_save);

        String texts = String.join("|", AppDriver.texts(profile));
        // The name shown adds the stored surname to the typed name, and the vehicle row shows mark
        // and model capitalised although they were typed in lower case.
        assertTrue(texts, texts.contains("Anna Maria Nowak") && texts.contains("Vehicle\nToyota Yaris") && texts.contains("Kadry"));
        assertEquals(profile.getString(R.string.profile_verify_email_sent), ShadowToast.getTextOfLatestToast());
        // Index 1 is the second stored user, the one logged in here.
        JsonObject anna = AppDriver.server().stored().getAsJsonArray("users").get(1).getAsJsonObject();
        assertEquals("Anna Maria", anna.get("name").getAsString());
        assertEquals("anna.nowak@poczta.example.com", anna.get("email").getAsString());
        // After the e-mail change the record is unverified and has a verification key set.
        assertFalse(anna.get("emailVerified").getAsBoolean());
        assertNotNull(anna.get("emailVerifyKey").getAsString());
        JsonObject vehicle = anna.getAsJsonObject("vehicle");
        // The one typed text is split at its space into mark and model, each capitalised; the
        // colour is stored as typed.
        assertEquals("Toyota Yaris czerwony", vehicle.get("mark").getAsString() + " " + vehicle.get("model").getAsString() + " " + vehicle.get("color").getAsString());
        // The position was never typed, so its value is the one the server already held; only the
        // department changed.
        assertEquals("Kadry Analityk", anna.get("department").getAsString() + " " + anna.get("position").getAsString());
    }
}
