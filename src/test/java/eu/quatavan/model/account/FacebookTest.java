package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionState;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Login with Facebook, which cannot be reached here: the test answers for it (the session's access token, then
 * the signed-in user through the SDK's callback), and the app logs that user in on its server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /** What the SDK would send to Facebook's servers: held, never sent. */
    public static final List<Runnable> HELD = new ArrayList<>();

    @Test
    public void theUserFacebookAnswersWithIsRegisteredAndLoggedIn() throws Exception {
        Settings.setExecutor(HELD::add);
        Activity login = AppDriver.tap(LoginTest.loginScreen(), R.id.choose_login_public_container);
        Session.getActiveSession().open(AccessToken.createFromExistingAccessToken("token", null, null,
                AccessTokenSource.TEST_USER, BaseLoginFragment.LOGIN_PERMISSIONS), null);
        AppDriver.follow(login);

        BaseLoginFragment form = (BaseLoginFragment) ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(android.R.id.content);
        form.mFbLoginCallback.onCompleted(user("{'id': '1002003004', 'email': 'ola.wrona@example.com', 'name': 'Ola Wrona',"
                + " 'first_name': 'Ola', 'last_name': 'Wrona', 'locale': 'pl_PL', 'verified': true}"), answer());
        Activity home = AppDriver.follow(login);

        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(OtoSessionState.OPENED_LOGGED_FB, OtoSession.getInstance().getState());
        JsonObject ola = RegisterTest.user(AppDriver.server().stored(), "ola.wrona@example.com");
        assertEquals("1002003004", ola.get("fbId").getAsString());
        assertEquals("Ola Wrona", ola.get("name").getAsString() + " " + ola.get("surname").getAsString());
        assertTrue(ola.get("passwordSha1").isJsonNull());
        assertEquals(ola.get("id").getAsInt(), OtoSession.getInstance().getUser().idUser);
    }

    public static GraphUser user(String json) throws Exception {
        return GraphObject.Factory.create(new JSONObject(json), GraphUser.class);
    }

    /** Facebook's answer to the app's request for the user, as the SDK makes it (its constructor is the SDK's own). */
    public static Response answer() throws Exception {
        Constructor<Response> response = Response.class.getDeclaredConstructor(Request.class, HttpURLConnection.class,
                String.class, GraphObject.class, boolean.class);
        response.setAccessible(true);
        return response.newInstance(null, null, null, null, false);
    }
}
