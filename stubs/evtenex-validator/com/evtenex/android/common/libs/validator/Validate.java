/*
 * Stand-in for the evtenex Android validator library (not served by any registry): a field checked
 * by every rule added to it; the messages of the rules it fails are joined one a line.
 */
package com.evtenex.android.common.libs.validator;

import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Validate extends AbstractValidate {

    private final TextView mSource;
    private final List<AbstractValidator> mValidators = new ArrayList<>();
    private final List<String> mMessages = new ArrayList<>();

    public Validate(TextView source) {
        mSource = source;
    }

    @Override
    public void addValidator(AbstractValidator validator) {
        mValidators.add(validator);
    }

    @Override
    public boolean isValid(String value) {
        mMessages.clear();
        for (AbstractValidator validator : mValidators) {
            boolean valid;
            try {
                valid = validator.isValid(value);
            } catch (ValidatorException e) {
                Log.e(Validate.class.getSimpleName(), "isValid", e);
                valid = false;
            }
            if (!valid) {
                mMessages.add(validator.getMessage());
            }
        }
        return mMessages.isEmpty();
    }

    @Override
    public String getMessages() {
        return TextUtils.join("\n", mMessages);
    }

    @Override
    public TextView getSource() {
        return mSource;
    }
}
