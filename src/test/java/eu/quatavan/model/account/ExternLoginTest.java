package eu.quatavan.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.AppDriver;
import eu.quatavan.HomeActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.model.session.OtoSession;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Login for a carnet with external login: its web page in the WebView, whose result page logs the member in. */
@RunWith(RobolectricTestRunner.class)
public class ExternLoginTest {

    private static final String RESULT_URL = "http://127.0.0.1:18080/front-auth/login-mobile-result";

    @Test
    public void theCarnetsPageRefusesAWrongPasswordAndItsResultLogsTheMemberIn() throws Exception {
        AppDriver.server();
        JsonObject member = JsonParser.parseString(http("http://127.0.0.1:18080/politechnika/api/rest/v2/auth/register",
                "name=Piotr&surname=Zielinski&email=piotr%40pw.example.com&password=haslo789")).getAsJsonObject();
        Activity login = LoginTest.loginScreen();
        RecyclerView carnets = login.findViewById(R.id.choose_login_carnet_list);
        AppDriver.tap(login, LoginModeTest.row(carnets, "Politechnika Przykładowa"));

        WebView webView = login.findViewById(R.id.webview);
        String loginUrl = shadowOf(webView).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/front-auth/login-mobile?carnet=politechnika", loginUrl);
        assertTrue(http(loginUrl, null).contains("<h1>Politechnika Przykładowa</h1>"));

        show(webView, http(RESULT_URL, "carnet=politechnika&email=piotr%40pw.example.com&password=zle"));
        assertEquals(LoginActivity.class, AppDriver.follow(login).getClass());
        assertFalse(OtoSession.getInstance().isLogged());

        show(webView, http(RESULT_URL, "carnet=politechnika&email=piotr%40pw.example.com&password=haslo789"));
        Activity home = AppDriver.follow(login);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(member.getAsJsonObject("user").get("id").getAsInt(), OtoSession.getInstance().getUser().idUser);
        assertEquals("politechnika", OtoSession.getInstance().getUser().ref);
    }

    /**
     * What the WebView's engine (which Robolectric lacks) does with the result page the user's form brought:
     * tells the app's client it loaded, then runs the script the app loads on it, which hands the page to the
     * app's JavaScript bridge.
     */
    private static void show(WebView webView, String html) throws Exception {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, RESULT_URL, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, RESULT_URL);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(bridge, "<head>" + html + "</head>");
    }

    /** A GET, or a form POST when form is given, as a browser sends it; the page it answers. */
    static String http(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
