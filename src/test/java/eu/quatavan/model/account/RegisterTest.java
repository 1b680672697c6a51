/*
 * Registers through the Biuro Centrum carnet and checks the register form's answers in turn. An
 * address already in use is marked on the e-mail field. One outside the carnet's domain gets a
 * snackbar naming the carnet. One at the domain creates the user in carnet 1 and opens the phone
 * screen with the new user's id. The static user helper, shared by the other account tests, finds
 * a stored user by e-mail in the server's JSON.
 */
package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.quatavan.AppDriver;
import eu.quatavan.FillPhoneActivity;
import eu.quatavan.R;

/** Registration into a carnet: its e-mail domains, the e-mail's uniqueness, the server's rule, then on to the phone. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registrationChecksTheEmailThenGoesOnToThePhoneAsTheServerSays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Activity login = LoginTest.loginScreen();
        RecyclerView carnets = login.findViewById(R.id.choose_login_carnet_list);
        AppDriver.tap(login, LoginModeTest.row(carnets, "Biuro Centrum"));
        AppDriver.tap(login, R.id.login_dialog_btn_register);
        assertTrue(AppDriver.texts(login).toString(), AppDriver.texts(login).contains("Use your email address ending in @biuro.example.com"));

        AppDriver.type(login, R.id.register_edit_name, "Ewa");
        AppDriver.type(login, R.id.register_edit_surname, "Lis");
        // This address is both taken and outside the carnet's domain; the uniqueness error is the
        // one shown.
        AppDriver.type(login, R.id.register_edit_email, "anna.nowak@example.com");
        AppDriver.type(login, R.id.register_edit_password, "tajnehaslo1");
        AppDriver.tap(login, R.id.register_chk_terms);
        AppDriver.tap(login, R.id.register_btn_submit);
        EditText email = login.findViewById(R.id.register_edit_email);
        assertEquals("Email is already registered by another user", String.valueOf(email.getError()));

        AppDriver.type(login, R.id.register_edit_email, "ewa.lis@example.com");
        // Clicked directly rather than through AppDriver.tap, so the snackbar text is read
        // straight after the click.
        login.findViewById(R.id.register_btn_submit).performClick();
        assertEquals("Use your e-mail address at Biuro Centrum", AppDriver.snackbar(login));

        AppDriver.type(login, R.id.register_edit_email, "ewa.lis@biuro.example.com");
        Activity phone = AppDriver.tap(login, R.id.register_btn_submit);
        assertEquals(FillPhoneActivity.class, phone.getClass());
        JsonObject ewa = user(AppDriver.server().stored(), "ewa.lis@biuro.example.com");
        assertEquals(1, ewa.get("idCarnet").getAsInt());
        // The new user's id reaches the phone screen in the KEY_ID_USER extra; the default of 0
        // would fail the check.
        assertEquals(ewa.get("id").getAsInt(), phone.getIntent().getIntExtra(FillPhoneActivity.KEY_ID_USER, 0));
        assertTrue(phone.findViewById(R.id.get_phone_full_phone).isShown());
    }

    /**
     * Scans the users array in order and returns the first element whose email equals the given
     * one exactly, case included; with no match it throws an AssertionError naming the e-mail, so
     * the calling test fails with that message.
     */
    public static JsonObject user(JsonObject stored, String email) {
        for (JsonElement user : stored.getAsJsonArray("users")) {
            if (email.equals(user.getAsJsonObject().get("email").getAsString())) return user.getAsJsonObject();
        }
        throw new AssertionError("no user " + email);
    }
}
