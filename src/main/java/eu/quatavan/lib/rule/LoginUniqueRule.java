/*
 * Saripaar annotation rule that asks the server, through AuthApi.isLoginUnique, whether the
 * trimmed login name is still free.
 */
package eu.quatavan.lib.rule;

import com.mobsandgeeks.saripaar.AnnotationRule;

import eu.quatavan.rest.model.auth.AuthApi;

import retrofit.RetrofitError;

public class LoginUniqueRule extends AnnotationRule<LoginUnique, String> {

    protected LoginUniqueRule(LoginUnique loginUniqueRule) {
        super(loginUniqueRule);
    }

    @Override
    public boolean isValid(String login) {
        boolean isValid = true;
        // A null login passes without a call, and a null response fails.
        if (login != null) {
            try {
                AuthApi.LoginUniqueResponse response = AuthApi.isLoginUnique(login.trim());
                isValid = response != null && response.isLoginUnique;
            } catch (RetrofitError e) {
                // A network error lets the value pass instead of failing it.
                return true;
            }
        }

        return isValid;
    }
}
