/*
 * Checks fields annotated with PhoneValid that hold a parsed libphonenumber PhoneNumber, handing
 * the actual check to PhoneNumberUtil's shared instance.
 */
package eu.quatavan.lib.rule;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mobsandgeeks.saripaar.AnnotationRule;

public class PhoneValidRule extends AnnotationRule<PhoneValid, Phonenumber.PhoneNumber> {

    protected PhoneValidRule(PhoneValid phoneValidAnnotation) {
        super(phoneValidAnnotation);
    }
    @Override
    public boolean isValid(Phonenumber.PhoneNumber phoneNumber) {
        // A null number passes, so an empty field is not flagged here; any other number must pass
        // libphonenumber's isValidNumber.
        return phoneNumber == null || PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

}
