/*
 * Lets Saripaar read an IntlPhoneInput widget as the parsed Phonenumber.PhoneNumber it returns,
 * the type that PhoneRequiredRule and PhoneUniqueRule validate.
 */
package eu.quatavan.lib.rule;

import com.google.i18n.phonenumbers.Phonenumber;
import com.mobsandgeeks.saripaar.adapter.ViewDataAdapter;
import com.mobsandgeeks.saripaar.exception.ConversionException;

import eu.quatavan.widget.IntlPhoneInput;

public class IntlPhoneInputDataAdapter implements ViewDataAdapter<IntlPhoneInput, Phonenumber.PhoneNumber> {
    @Override
    public Phonenumber.PhoneNumber getData(IntlPhoneInput phoneEditText) throws ConversionException {
        return phoneEditText.getPhoneNumber();
    }
}
