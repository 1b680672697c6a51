/*
 * Saripaar rule that fails a string equal to the empty string or to a configured placeholder text,
 * after optional trimming.
 */
package eu.quatavan.lib.rule;

import android.content.Context;

import com.mobsandgeeks.saripaar.ContextualAnnotationRule;
import com.mobsandgeeks.saripaar.ValidationContext;

public class NotEmptyRule extends ContextualAnnotationRule<NotEmpty, String> {

    protected NotEmptyRule(ValidationContext context, NotEmpty ignoreRule) {
        super(context, ignoreRule);
    }

    @Override
    public boolean isValid(String value) {
        boolean matches = false;
        // A null value skips the checks and passes.
        if (value != null) {
            if (mRuleAnnotation.trim()) {
                value = value.trim();
            }

            Context context = mValidationContext.getContext();
            // A resource, when given, overrides emptyText. With trim on, "  Select " checked
            // against "Select" fails.
            String emptyTextFromRes = mRuleAnnotation.emptyTextResId() != -1 ?
                    context.getString(mRuleAnnotation.emptyTextResId()) : mRuleAnnotation.emptyText();

            matches = emptyTextFromRes.equals(value) || "".equals(value);
        }

        return !matches;
    }
}
