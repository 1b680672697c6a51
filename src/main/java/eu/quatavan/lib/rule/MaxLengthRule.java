/*
 * Passes empty or null text; otherwise the length must not exceed the annotation value, so the
 * default of -1 rejects any text.
 */
package eu.quatavan.lib.rule;

import android.text.TextUtils;

import com.mobsandgeeks.saripaar.AnnotationRule;

public class MaxLengthRule extends AnnotationRule<MaxLength, String> {

    protected MaxLengthRule(MaxLength maxLengthRule) {
        super(maxLengthRule);
    }

    @Override
    public boolean isValid(String value) {
        return TextUtils.isEmpty(value) || value.length() <= mRuleAnnotation.value();
    }
}
