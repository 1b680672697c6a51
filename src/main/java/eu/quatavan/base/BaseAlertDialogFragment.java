/*
 * Dialog fragment base whose helpers enable or disable the positive and negative buttons of its
 * AlertDialog.
 */
package eu.quatavan.base;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class BaseAlertDialogFragment extends DialogFragment {

    /**
     * The NullPointerException is swallowed, so calling this before the dialog or its buttons
     * exist does nothing.
     */
    protected void setPositiveButtonEnabled(boolean enabled) {
        try {
            getPositiveButton().setEnabled(enabled);
        } catch(NullPointerException e) {
            // nothing
        }
    }

    protected void setNegativeButtonEnabled(boolean enabled) {
        try {
            getNegativeButton().setEnabled(enabled);
        } catch(NullPointerException e) {
            // nothing
        }
    }

    protected Button getPositiveButton() {
        return getAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
    }

    protected Button getNegativeButton() {
        return getAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
    }

    protected AlertDialog getAlertDialog() {
        // The cast assumes onCreateDialog returned an androidx AlertDialog.
        return (AlertDialog) getDialog();
    }
}
