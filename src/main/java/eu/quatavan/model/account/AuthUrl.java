/*
 * Builds request URLs for the API's "auth" module. Password and Facebook login send the
 * credentials together with the installed app's versionName. checkLogin and getUser send no
 * parameters. fbConnect sends the Facebook user's raw JSON in the POST body.
 */
package eu.quatavan.model.account;

import com.facebook.model.GraphUser;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.util.Utility;

public class AuthUrl extends OtoApiUrl {
    public static final String MODULE = "auth";

    public AuthUrl(String method) {
        super(MODULE);
        setMethod(method);
    }

    public static AuthUrl forLogin(String login, String password) {
        AuthUrl result = new AuthUrl("login");
        result.put("login", login);
        // forLogin does not hash the password itself, so the caller must pass a value that is
        // already hashed.
        result.put("passwordType", "hashed");
        result.put("password", password);
        result.put("appVersion", Utility.getPackageInfo().versionName);
        return result;
    }

    public static AuthUrl forFbLogin(String fbId) {
        AuthUrl result = new AuthUrl("fbLogin");
        result.put("fbId", fbId);
        result.put("appVersion", Utility.getPackageInfo().versionName);
        return result;
    }

    public static AuthUrl forCheckLogin() {
        return new AuthUrl("checkLogin");
    }

    public static AuthUrl forGetUser() {
        return new AuthUrl("getUser");
    }

    public static AuthUrl forFbConnect(GraphUser user) {
        AuthUrl url = new AuthUrl("fbConnect");
        // The whole Graph user object is posted as one JSON string.
        url.getPost().put("fbAuthResponse", user.getInnerJSONObject().toString());
        return url;
    }
}
