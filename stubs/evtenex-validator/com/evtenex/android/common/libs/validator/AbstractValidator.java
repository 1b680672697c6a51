/*
 * Stand-in for the evtenex Android validator library (not served by any registry): one rule that a
 * field's text must pass, with the message shown when it does not.
 */
package com.evtenex.android.common.libs.validator;

import android.content.Context;

public abstract class AbstractValidator {

    protected Context mContext;

    public AbstractValidator(Context context) {
        mContext = context;
    }

    public abstract boolean isValid(String value) throws ValidatorException;

    public abstract String getMessage();
}
