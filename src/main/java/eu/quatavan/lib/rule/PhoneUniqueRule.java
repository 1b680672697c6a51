/*
 * Saripaar annotation rule that asks the server, through AuthApi.isPhoneUnique, whether a parsed
 * phone number is already registered.
 */
package eu.quatavan.lib.rule;

import android.util.Log;

import com.google.i18n.phonenumbers.Phonenumber;
import com.mobsandgeeks.saripaar.AnnotationRule;

import eu.quatavan.rest.model.auth.AuthApi;

import retrofit.RetrofitError;

public class PhoneUniqueRule extends AnnotationRule<PhoneUnique, Phonenumber.PhoneNumber> {

    protected PhoneUniqueRule(PhoneUnique phoneUniqueRule) {
        super(phoneUniqueRule);
    }

    @Override
    public boolean isValid(Phonenumber.PhoneNumber phone) {
        boolean isValid = true;
        // A null number passes without a call.
        if (phone != null) {
            // Both parts are sent as decimal text: country code 44 and national number 7700900123
            // become "44" and "7700900123".
            final String countryCode = String.valueOf(phone.getCountryCode());
            final String phoneNumber = String.valueOf(phone.getNationalNumber());
            Log.d("PhoneUniqueRule", "isValid: prePhone=" + countryCode + ", phone=" + phoneNumber);
            try {
                AuthApi.PhoneUniqueResponse response = AuthApi.isPhoneUnique(countryCode, phoneNumber);
                isValid = response != null && response.isPhoneUnique;
            } catch (RetrofitError e) {
                Log.w("PhoneUniqueRule", "isValid: uniqueness lookup failed", e);
                // A failed lookup is logged and passes, while a null response fails.
                return true;
            }
        }

        return isValid;
    }
}
