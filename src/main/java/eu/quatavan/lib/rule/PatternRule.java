/*
 * Saripaar rule that matches non-empty text against a regex taken from a string resource or from
 * the annotation, honouring its case-sensitivity flag.
 */
package eu.quatavan.lib.rule;

import android.content.Context;
import android.text.TextUtils;

import com.mobsandgeeks.saripaar.ContextualAnnotationRule;
import com.mobsandgeeks.saripaar.ValidationContext;

import commons.validator.routines.RegexValidator;

public class PatternRule extends ContextualAnnotationRule<Pattern, String> {

    protected PatternRule(ValidationContext context, Pattern regexp) {
        super(context, regexp);
    }

    @Override
    public boolean isValid(String value) {
        Context context = mValidationContext.getContext();
        // A regexResId other than -1 takes precedence over regex(), and the resource is read from
        // the validation context on every call.
        String regex = mRuleAnnotation.regexResId() != -1 ?
                context.getString(mRuleAnnotation.regexResId()) : mRuleAnnotation.regex();
        boolean isCaseSensitive = mRuleAnnotation.caseSensitive();
        // empty can be valid
        return TextUtils.isEmpty(value) || new RegexValidator(regex, isCaseSensitive).isValid(value);
    }
}
