/*
 * Stand-in for the SDK's copy of the evtenex Android validator library (not served by any
 * registry), the same as the app's copy beside it: the checks of a form.
 */
package com.evtenex.android.common.libs.validator.sdk;

public class Form extends com.evtenex.android.common.libs.validator.Form {
}
