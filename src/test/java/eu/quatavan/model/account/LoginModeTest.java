/*
 * Delivers an install-referrer broadcast naming a carnet, then opens the login screen and checks
 * that this carnet is preselected and set as the endpoint's carnet reference. Going back to the
 * mode choice, a listed carnet row and then public login each set or clear that reference and show
 * their own form. row finds a carnet row by its text, scrolling the list as needed.
 */
package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import eu.quatavan.AppDriver;
import eu.quatavan.R;
import eu.quatavan.rest.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

/** The login screen's first choice: public login or a carnet from the server's list, one preselected by the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class LoginModeTest {

    @Test
    public void referrersCarnetIsPreselectedThenACarnetRowOrPublicOpensItsLogin() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=web&carnet=biuro-centrum"));
        // Runs the queued broadcast so its receiver has stored the carnet before the login screen
        // starts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Activity login = LoginTest.loginScreen();
        assertTrue(AppDriver.texts(login).toString(), AppDriver.texts(login).contains("For members of Biuro Centrum"));
        assertEquals("biuro-centrum", ServiceFactory.getEndpoint().getCarnetReference());

        back(login);
        RecyclerView carnets = login.findViewById(R.id.choose_login_carnet_list);
        assertNotNull(row(carnets, "Uniwersytet Przykładowy").<ImageView>findViewById(R.id.carnet_logo).getDrawable());
        AppDriver.tap(login, row(carnets, "Uniwersytet Przykładowy"));
        assertTrue(AppDriver.texts(login).toString(), AppDriver.texts(login).contains("For members of Uniwersytet Przykładowy"));
        assertEquals("uniwersytet", ServiceFactory.getEndpoint().getCarnetReference());
        // Carnet login offers no Facebook button; public login below shows it and hides the carnet
        // title.
        assertFalse(login.findViewById(R.id.login_dialog_btn_facebook).isShown());

        back(login);
        AppDriver.tap(login, R.id.choose_login_public_container);
        assertTrue(login.findViewById(R.id.login_dialog_btn_facebook).isShown());
        assertFalse(login.findViewById(R.id.login_dialog_carnet_title).isShown());
        // Public mode has no carnet reference at all.
        assertEquals(null, ServiceFactory.getEndpoint().getCarnetReference());
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        // Back from a login form returns to the mode choice, settled before the next tap.
        AppDriver.follow(activity);
    }

    /** The carnet row showing the caption, the list scrolled down to it when it lies below the screen. */
    static View row(RecyclerView list, String caption) {
        // A RecyclerView has children only for the rows laid out, so this search covers just the
        // visible part.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppDriver.collect(list.getChildAt(i), texts);
            if (texts.contains(caption)) return list.getChildAt(i);
        }
        if (!list.canScrollVertically(1)) throw new AssertionError("no row " + caption);
        // Scrolling half a screen keeps the last rows in view; the recursion ends on a match, or
        // at the list's bottom, where the AssertionError names the caption.
        list.scrollBy(0, list.getHeight() / 2);
        return row(list, caption);
    }
}
