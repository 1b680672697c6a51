package eu.quatavan.model.profile;

import android.util.Log;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.api.oauth.OAuth;

/**
 * URLs of the older API's "profile" module: the checks that a login, an e-mail or a phone number is
 * still free. Their answer's result is true when it is.
 */
public class ProfileUrl extends OtoApiUrl {
    public static final String MODULE = "profile";

    public ProfileUrl(String method) {
        super(MODULE);
        setMethod(method);
    }

    public static ProfileUrl forIsLoginAvailable(String login) {
        ProfileUrl url = new ProfileUrl("isLoginAvailable");
        url.put("login", login);
        return url;
    }

    public static ProfileUrl forIsEmailRegistered(String email) {
        ProfileUrl url = new ProfileUrl("isEmailRegistered");
        url.put("email", email);
        return url;
    }

    public static ProfileUrl forIsPhoneRegistered(String prePhone, String phone) {
        ProfileUrl url = new ProfileUrl("isPhoneRegistered");
        url.put("prePhone", prePhone);
        url.put("phone", phone);
        return url;
    }

    /**
     * Signs the URL for a call made without OtoApiTask; an unsigned URL goes out when signing fails.
     */
    public ProfileUrl addOAuth() {
        try {
            OAuth.getInstance().setUrl(this);
        } catch (Exception e) {
            Log.e(ProfileUrl.class.getCanonicalName(), "addOAuth", e);
        }
        return this;
    }
}
