/*
 * Base dialog fragment that ties each dialog to the active SdkSession so it receives activity
 * results through handleActivityResult. The fragment registers itself as a result callback when
 * its dialog is built. While the dialog is up, a local broadcast receiver adds or removes that
 * registration as the active session is set or unset. Callers store an SdkPendingRequest in the
 * arguments and show the dialog through show(manager, fragment), which replaces any dialog already
 * shown under the shared "dialog" tag. The callback is removed on dismiss and again when the view
 * is destroyed.
 */
package eu.quatavan.sdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.Window;

import eu.quatavan.sdk.R;
import eu.quatavan.sdk.model.SdkPendingRequest;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.util.Validate;

public abstract class OtoDialogFragment extends DialogFragment implements SdkSession.ActivityResultCallback {

    /**
     * Argument key under which setRequest stores the pending request and getRequest reads it back.
     */
    private static final String DIALOG_REQUEST = "eu.quatavan.sdk.DIALOG_REQUEST";
    private BroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver and manager are created here so they exist before onCreateDialog registers
        // the receiver and onDestroyView unregisters it.
        receiver = new ActiveSessionBroadcastReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // The style must be set before the dialog is created, so it belongs in onCreate rather
        // than onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogSlideAnim);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature has to be requested before any content is set on the window, and
        // DialogFragment sets that content only after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        SdkSession session = SdkSession.getActiveSession();
        // With no active session yet, the receiver below adds the callback once a session is set.
        if(session != null) {
            session.addOnActivityResultsCallback(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("eu.quatavan.sdk.ACTIVE_SESSION_SET");
        filter.addAction("eu.quatavan.sdk.ACTIVE_SESSION_UNSET");
        broadcastManager.registerReceiver(receiver, filter);

        return dialog;
    }

    public abstract void show(FragmentManager manager);

    /**
     * Replaces the whole arguments bundle, so any earlier arguments are lost; like any
     * setArguments call it must happen before the fragment is attached.
     */
    public void setRequest(SdkPendingRequest request) {
        Bundle args = new Bundle();
        args.putParcelable(DIALOG_REQUEST, request);
        setArguments(args);
    }

    public SdkPendingRequest getRequest() {
        Bundle args = getArguments();
        return (args != null) ? (SdkPendingRequest) args.getParcelable(DIALOG_REQUEST) : null;
    }

    /**
     * Removing the previous "dialog" fragment in the same transaction keeps at most one such
     * dialog shown. Adding to the back stack lets Back pop this dialog and restore the removed
     * one. DialogFragment.show commits the transaction.
     */
    public void show(FragmentManager manager, DialogFragment fragment) {
        Validate.notNull(manager, "FragmentManager");

        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        fragment.show(ft,"dialog");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        SdkSession session = SdkSession.getActiveSession();
        if(session != null) {
            session.removeOnActivityResultsCallback(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(receiver);
        SdkSession session = SdkSession.getActiveSession();
        if(session != null) {
            session.removeOnActivityResultsCallback(this);
        }
    }

    @Override
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    private class ActiveSessionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On unset, the callback is removed from whatever session getActiveSession still
            // returns at that moment.
            if ("eu.quatavan.sdk.ACTIVE_SESSION_SET".equals(intent.getAction())) {
                SdkSession session = SdkSession.getActiveSession();
                if(session != null) {
                    session.addOnActivityResultsCallback(OtoDialogFragment.this);
                }
            } else if("eu.quatavan.sdk.ACTIVE_SESSION_UNSET".equals(intent.getAction())) {
                SdkSession session = SdkSession.getActiveSession();
                if(session != null) {
                    session.removeOnActivityResultsCallback(OtoDialogFragment.this);
                }
            }
        }
    }
}
