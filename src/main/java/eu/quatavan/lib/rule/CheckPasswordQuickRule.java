/*
 * Saripaar quick rule that verifies a typed password with the server by sending the SHA-1 of its
 * trimmed text to AuthApi.checkPassword.
 */
package eu.quatavan.lib.rule;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.QuickRule;

import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.util.OtoSecurity;

import retrofit.RetrofitError;

public class CheckPasswordQuickRule extends QuickRule<TextView> {

    AuthApi.SmsVerifyResponse mResponse;

    public CheckPasswordQuickRule(int msgResId) {
        super(msgResId);
    }

    @Override
    public boolean isValid(TextView view) {
        final String pass = view.getText().toString();
        boolean isValid = true;
        // Empty input passes with no call, leaving mResponse unchanged.
        if (!TextUtils.isEmpty(pass)) {
            try {
                // mResponse is set only when the call returns, so after a network error
                // getResponse still gives the earlier answer.
                mResponse = AuthApi.checkPassword(OtoSecurity.sha1(pass.trim()));
                isValid = mResponse != null && mResponse.result;
            } catch (RetrofitError e) {
                isValid = false;
            }
        }

        return isValid;
    }

    public AuthApi.SmsVerifyResponse getResponse() {
        return mResponse;
    }

    @Override
    public String getMessage(Context context) {
        return "Incorrect password";
    }
}
