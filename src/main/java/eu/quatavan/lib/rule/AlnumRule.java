/*
 * Accepts a string only when it is one or more ASCII letters or digits, so empty text fails.
 */
package eu.quatavan.lib.rule;

import com.mobsandgeeks.saripaar.AnnotationRule;

public class AlnumRule extends AnnotationRule<Alnum, String> {

    protected AlnumRule(Alnum alnumRule) {
        super(alnumRule);
    }

    @Override
    public boolean isValid(String value) {
        return value.matches("^[A-Za-z0-9]+$");
    }
}
