/*
 * Stand-in for the evtenex Android validator library (not served by any registry): Accepts text that is not empty once trimmed.
 */
package com.evtenex.android.common.libs.validator.validator;

import android.content.Context;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.example.validator.R;

public class NotEmptyValidator extends AbstractValidator {

    public NotEmptyValidator(Context context) {
        super(context);
    }

    @Override
    public boolean isValid(String content) {
        return content != null && content.trim().length() > 0;
    }

    @Override
    public String getMessage() {
        return mContext.getString(R.string.validator_not_empty);
    }
}
