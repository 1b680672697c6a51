/*
 * Saripaar annotation rule that has the server check a bank account number through
 * PaymentApi.isValidIban.
 */
package eu.quatavan.lib.rule;

import android.text.TextUtils;

import com.mobsandgeeks.saripaar.AnnotationRule;

import eu.quatavan.rest.model.payment.PaymentApi;

import retrofit.RetrofitError;

public class IbanValidRule extends AnnotationRule<IbanValid, String> {

    protected IbanValidRule(IbanValid ibanRule) {
        super(ibanRule);
    }

    @Override
    public boolean isValid(String value) {
        boolean isValid = true;
        // empty can be valid
        if (!TextUtils.isEmpty(value)) {
            try {
                // The value is trimmed before sending, and a null response fails.
                PaymentApi.IbanValidResponse response = PaymentApi.isValidIban(value.trim());
                isValid = response != null && response.isValidIban;
            } catch (RetrofitError e) {
                // A network error fails the value, the opposite of the uniqueness rules, which
                // pass on one.
                return false;
            }
        }

        return isValid;
    }
}
