/*
 * Stand-in for the evtenex Android validator library (not served by any registry): the check of one
 * field, whose messages are shown on its source view when it fails.
 */
package com.evtenex.android.common.libs.validator;

import android.widget.TextView;

public abstract class AbstractValidate {

    public abstract boolean isValid(String value);

    public abstract void addValidator(AbstractValidator validator);

    public abstract String getMessages();

    public abstract TextView getSource();
}
