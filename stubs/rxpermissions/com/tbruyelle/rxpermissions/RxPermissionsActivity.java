/*
 * Part of the RxPermissions stand-in (no registry serves the library): an invisible activity that
 * asks Android for the permissions in its intent, hands the answers to RxPermissions and finishes.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.os.Bundle;

public class RxPermissionsActivity extends Activity {

    private static final int REQUEST_CODE = 42;

    private String[] mPermissions;
    private int mRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissions = getIntent().getStringArrayExtra(RxPermissions.EXTRA_PERMISSIONS);
        mRequestId = getIntent().getIntExtra(RxPermissions.EXTRA_REQUEST_ID, -1);
        // After recreation the system dialog is still pending, so it is not asked again.
        if (savedInstanceState == null) {
            requestPermissions(mPermissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request returns empty arrays, so the names come from the intent.
        RxPermissions.getInstance(this).onRequestPermissionsResult(mRequestId, mPermissions, grantResults);
        finish();
    }
}
