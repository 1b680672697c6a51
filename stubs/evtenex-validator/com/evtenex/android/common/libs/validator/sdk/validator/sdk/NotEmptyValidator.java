/*
 * Stand-in for the SDK's copy of the evtenex Android validator library (not served by any
 * registry): accepts text that is not empty once trimmed; its message is the string resource given.
 */
package com.evtenex.android.common.libs.validator.sdk.validator.sdk;

import android.content.Context;

public class NotEmptyValidator extends com.evtenex.android.common.libs.validator.validator.NotEmptyValidator {

    private final int mMessage;

    public NotEmptyValidator(Context context, int message) {
        super(context);
        mMessage = message;
    }

    @Override
    public String getMessage() {
        return mContext.getString(mMessage);
    }
}
