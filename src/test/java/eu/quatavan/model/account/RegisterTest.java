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

import java.io.IOException;
import java.util.List;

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
        LoginTest.until(login, a -> AppDriver.texts(a).contains("Use your email address ending in @biuro.example.com"));
        assertTrue(AppDriver.texts(login).toString(), AppDriver.texts(login).contains("Use your email address ending in @biuro.example.com"));

        AppDriver.type(login, R.id.register_edit_name, "Ewa");
        AppDriver.type(login, R.id.register_edit_surname, "Lis");
        AppDriver.type(login, R.id.register_edit_email, "anna.nowak@example.com");
        AppDriver.type(login, R.id.register_edit_password, "tajnehaslo1");
        AppDriver.tap(login, R.id.register_chk_terms);
        EditText email = login.findViewById(R.id.register_edit_email);
        LoginTest.until(AppDriver.tap(login, R.id.register_btn_submit), a -> email.getError() != null);
        assertEquals("Email is already registered by another user", String.valueOf(email.getError()));

        List<String> snackbars = AppDriver.snackbars(login);
        AppDriver.type(login, R.id.register_edit_email, "ewa.lis@example.com");
        LoginTest.until(AppDriver.tap(login, R.id.register_btn_submit), a -> !snackbars.isEmpty());
        assertEquals(List.of("Use your e-mail address at Biuro Centrum"), snackbars);

        AppDriver.type(login, R.id.register_edit_email, "ewa.lis@biuro.example.com");
        Activity phone = LoginTest.until(AppDriver.tap(login, R.id.register_btn_submit), a -> a.findViewById(R.id.get_phone_full_phone) != null);
        assertEquals(FillPhoneActivity.class, phone.getClass());
        JsonObject ewa = user("ewa.lis@biuro.example.com");
        assertEquals(1, ewa.get("idCarnet").getAsInt());
        assertEquals(ewa.get("id").getAsInt(), phone.getIntent().getIntExtra(FillPhoneActivity.KEY_ID_USER, 0));
        assertTrue(phone.findViewById(R.id.get_phone_full_phone).isShown());
    }

    /** The user with this e-mail address as the server stored it. */
    public static JsonObject user(String email) {
        try {
            for (JsonElement user : AppDriver.server().stored().getAsJsonArray("users")) {
                if (email.equals(user.getAsJsonObject().get("email").getAsString())) return user.getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no user " + email);
    }
}
