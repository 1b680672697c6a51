/*
 * Stand-in for the SDK's copy of the evtenex Android validator library (not served by any
 * registry), the same as the app's copy beside it: accepts an e-mail address.
 */
package com.evtenex.android.common.libs.validator.sdk.validator.sdk;

import android.content.Context;

public class EmailValidator extends com.evtenex.android.common.libs.validator.validator.EmailValidator {

    public EmailValidator(Context context) {
        super(context);
    }
}
