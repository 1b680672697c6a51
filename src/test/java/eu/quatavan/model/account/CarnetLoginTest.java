/*
 * Picks a carnet on the login screen and checks that a user outside it gets the server's refusal
 * in a snackbar. It then logs in a member and checks the session's user id and carnet reference.
 */
package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoSession;

/** Login into a carnet with its own (internal) login: members only. */
@RunWith(RobolectricTestRunner.class)
public class CarnetLoginTest {

    @Test
    public void carnetMemberLogsInIntoItsCarnetWhereOthersAreRefused() throws Exception {
        Activity login = LoginTest.loginScreen();
        RecyclerView carnets = login.findViewById(R.id.choose_login_carnet_list);
        AppDriver.tap(login, LoginModeTest.row(carnets, "Biuro Centrum"));

        // A valid account that is not a member is refused by the carnet, not for a wrong password.
        assertEquals("You are not a member of Biuro Centrum", LoginTest.refused(login, "jan.kowalski@example.com", "haslo123"));

        Activity home = LoginTest.logIn(login, "anna.nowak@example.com", "haslo456");
        assertEquals(HomeActivity.class, home.getClass());
        // The session's ref holds the carnet's reference, not its display name.
        assertEquals(2, OtoSession.getInstance().getUser().idUser);
        assertEquals("biuro-centrum", OtoSession.getInstance().getUser().ref);
    }
}
