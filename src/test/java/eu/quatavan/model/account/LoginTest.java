package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionState;

/** Login with email and password in public mode: the form's rules, the server's refusal, then home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The app's start with the walkthrough seen: the login screen, whose first choice is the login mode. */
    static Activity loginScreen() throws Exception {
        OtoPreferences.getInstance().setWalkthroughSeen(true);
        Activity login = AppDriver.launch();
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    static Activity logIn(Activity login, String email, String password) {
        fill(login, email, password);
        return AppDriver.tap(login, R.id.login_dialog_btn_login);
    }

    /** Fills the login form and taps its button, as logIn does, but gives the server's refusal shown meanwhile. */
    static String refused(Activity login, String email, String password) {
        fill(login, email, password);
        login.findViewById(R.id.login_dialog_btn_login).performClick();
        return AppDriver.snackbar(login);
    }

    private static void fill(Activity login, String email, String password) {
        AppDriver.type(login, R.id.login_dialog_edit_username, email);
        AppDriver.type(login, R.id.login_dialog_edit_password, password);
    }

    @Test
    public void shortFieldsAreRefusedBeforeAnyCallAWrongPasswordShowsTheServersErrorTheRightOneOpensHome() throws Exception {
        Activity login = AppDriver.tap(loginScreen(), R.id.choose_login_public_container);

        login = logIn(login, "j", "");
        EditText username = login.findViewById(R.id.login_dialog_edit_username);
        EditText password = login.findViewById(R.id.login_dialog_edit_password);
        assertEquals("Value is too short", String.valueOf(username.getError()));
        assertEquals("Value is too short", String.valueOf(password.getError()));
        assertEquals(OtoSessionState.OPENED, OtoSession.getInstance().getState());

        assertEquals("Wrong login or password", refused(login, "jan.kowalski@example.com", "zlehaslo"));
        login = AppDriver.follow(login);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(OtoSessionState.OPENED_LOGIN_FAILED, OtoSession.getInstance().getState());

        Activity home = logIn(login, "jan.kowalski@example.com", "haslo123");
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(OtoSession.getInstance().isLogged());
        assertEquals(1, OtoSession.getInstance().getUser().idUser);
        // only the login is remembered, and no request, with its session cookie, goes to the log
        assertNull(OtoPreferences.getInstance().getString(BaseLoginFragment.PREF_KEY_PASSWORD, null));
        assertTrue(ShadowLog.getLogsForTag("Retrofit").isEmpty());
    }
}
