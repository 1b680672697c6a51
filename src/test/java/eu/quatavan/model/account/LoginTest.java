package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionState;

import java.util.List;
import java.util.function.Predicate;

/** Login with email and password in public mode: the form's rules, the server's refusal, then home. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The app's start with the walkthrough seen: the login screen, whose first choice is the login mode. */
    static Activity loginScreen() throws Exception {
        OtoPreferences.getInstance().setWalkthroughSeen(true);
        Activity login = until(AppDriver.launch(), LoginActivity.class::isInstance);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /** The app's start with a stored login, on to home. */
    public static Activity home() throws Exception {
        return until(AppDriver.launch(), HomeActivity.class::isInstance);
    }

    /**
     * Runs the app on until what the user waits for is there: on a busy machine a server's answer may come
     * after the app first seemed settled.
     */
    public static Activity until(Activity activity, Predicate<Activity> there) {
        for (int i = 0; i < 10 && !there.test(activity); i++) {
            activity = AppDriver.follow(activity);
        }
        return activity;
    }

    static Activity logIn(Activity login, String email, String password) {
        AppDriver.type(login, R.id.login_dialog_edit_username, email);
        AppDriver.type(login, R.id.login_dialog_edit_password, password);
        return AppDriver.tap(login, R.id.login_dialog_btn_login);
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

        List<String> snackbars = AppDriver.snackbars(login);
        login = until(logIn(login, "jan.kowalski@example.com", "zlehaslo"), a -> !snackbars.isEmpty());
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(List.of("Wrong login or password"), snackbars);
        assertEquals(OtoSessionState.OPENED_LOGIN_FAILED, OtoSession.getInstance().getState());

        Activity home = until(logIn(login, "jan.kowalski@example.com", "haslo123"), HomeActivity.class::isInstance);
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(OtoSession.getInstance().isLogged());
        assertEquals(1, OtoSession.getInstance().getUser().idUser);
    }
}
