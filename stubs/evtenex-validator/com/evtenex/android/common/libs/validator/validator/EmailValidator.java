/*
 * Stand-in for the evtenex Android validator library (not served by any registry): Accepts an e-mail address.
 */
package com.evtenex.android.common.libs.validator.validator;

import android.content.Context;
import android.util.Patterns;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.example.validator.R;

public class EmailValidator extends AbstractValidator {

    public EmailValidator(Context context) {
        super(context);
    }

    @Override
    public boolean isValid(String content) {
        return content != null && Patterns.EMAIL_ADDRESS.matcher(content.trim()).matches();
    }

    @Override
    public String getMessage() {
        return mContext.getString(R.string.validator_email);
    }
}
