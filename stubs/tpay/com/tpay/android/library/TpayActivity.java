/*
 * Plain stand-in for com.tpay.android.library.TpayActivity, the Tpay payment screen (a billing
 * service, not rebuilt; the old library is served by no registry). It reports no payment: it
 * finishes at once with RESULT_CANCELED.
 */
package com.tpay.android.library;

import android.app.Activity;
import android.os.Bundle;

public class TpayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
