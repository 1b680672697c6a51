/*
 * Saripaar annotation rule that asks the server, through AuthApi.isEmailUnique, whether the
 * trimmed email is still free.
 */
package eu.quatavan.lib.rule;

import com.mobsandgeeks.saripaar.AnnotationRule;

import eu.quatavan.rest.model.auth.AuthApi;

import retrofit.RetrofitError;

public class EmailUniqueRule extends AnnotationRule<EmailUnique, String> {

    protected EmailUniqueRule(EmailUnique emailUniqueRule) {
        super(emailUniqueRule);
    }

    @Override
    public boolean isValid(String email) {
        boolean isValid = true;
        // Null skips the check and passes; a null response fails.
        if (email != null) {
            try {
                AuthApi.EmailUniqueResponse response = AuthApi.isEmailUnique(email.trim());
                isValid = response != null && response.isEmailUnique;
            } catch (RetrofitError e) {
                // A network error lets the value pass, unlike IbanValidRule, which fails on one.
                return true;
            }
        }

        return isValid;
    }
}
