/*
 * Stand-in for the SDK's copy of the evtenex Android validator library (not served by any
 * registry), the same as the app's copy beside it: a field checked by every rule added to it.
 */
package com.evtenex.android.common.libs.validator.sdk;

import android.widget.TextView;

public class Validate extends com.evtenex.android.common.libs.validator.Validate {

    public Validate(TextView source) {
        super(source);
    }
}
