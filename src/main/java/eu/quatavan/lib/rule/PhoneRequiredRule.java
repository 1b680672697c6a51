/*
 * Saripaar rule that passes a phone number only when it is non-null and has its national number
 * set.
 */
package eu.quatavan.lib.rule;

import com.google.i18n.phonenumbers.Phonenumber;
import com.mobsandgeeks.saripaar.AnnotationRule;

public class PhoneRequiredRule extends AnnotationRule<PhoneRequired, Phonenumber.PhoneNumber>{

    protected PhoneRequiredRule(PhoneRequired ignoreRule) {
        super(ignoreRule);
    }

    @Override
    public boolean isValid(Phonenumber.PhoneNumber number) {
        return number != null && number.hasNationalNumber();
    }
}
