/*
 * Stand-in for the evtenex Android validator library (not served by any registry): a rule that
 * could not be checked.
 */
package com.evtenex.android.common.libs.validator;

public class ValidatorException extends Exception {

    public ValidatorException(String message) {
        super(message);
    }
}
