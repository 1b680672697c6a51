/*
 * Stand-in for the evtenex Android validator library (not served by any registry): Accepts letters and digits only.
 */
package com.evtenex.android.common.libs.validator.validator;

import android.content.Context;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.example.validator.R;

public class AlnumValidator extends AbstractValidator {

    public AlnumValidator(Context context) {
        super(context);
    }

    @Override
    public boolean isValid(String content) {
        return content != null && content.matches("[\\p{L}\\p{N}]*");
    }

    @Override
    public String getMessage() {
        return mContext.getString(R.string.validator_alnum);
    }
}
