/*
 * Passes empty or null text; otherwise the length must reach the annotation value, so the default
 * of -1 accepts any text.
 */
package eu.quatavan.lib.rule;

import android.text.TextUtils;

import com.mobsandgeeks.saripaar.AnnotationRule;

public class MinLengthRule extends AnnotationRule<MinLength, String> {

    protected MinLengthRule(MinLength minLengthRule) {
        super(minLengthRule);
    }

    @Override
    public boolean isValid(String value) {
        return TextUtils.isEmpty(value) || value.length() >= mRuleAnnotation.value();
    }
}
