/*
 * Stand-in for Google Play services' SupportErrorDialogFragment (the real library needs the Play
 * services app, which cannot run here): an androidx DialogFragment showing the dialog it is given.
 */
package com.google.android.gms.common;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SupportErrorDialogFragment extends DialogFragment {

    private Dialog mDialog;

    public static SupportErrorDialogFragment newInstance(Dialog dialog) {
        SupportErrorDialogFragment fragment = new SupportErrorDialogFragment();
        fragment.mDialog = dialog;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDialog == null) {
            // Recreated without its dialog: nothing to show.
            setShowsDialog(false);
            return super.onCreateDialog(savedInstanceState);
        }
        return mDialog;
    }
}
