/*
 * Shows a dialog that asks for an email address, validates it, and looks up the matching user
 * through AuthApi.findUserByEmail. The positive button runs the Saripaar validator. On success the
 * lookup runs with the buttons and field disabled and a loader shown, and both outcomes restore
 * them. A found user's id and the trimmed email are packed into an Intent and handed in turn to
 * the host activity's result, the target fragment and any listener set through setResultListener,
 * then the dialog is cancelled. The layout must be bound in onCreateDialog before validation or
 * the lookup touch mEmail or mLoader.
 */
package eu.quatavan.model.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;

import eu.quatavan.PasswordChangeActivity;
import eu.quatavan.R;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PasswordRecoveryDialog extends DialogFragment implements Validator.ValidationListener {

    /**
     * Extra keys of the result Intent, built from PasswordChangeActivity's canonical name, so
     * receivers should read them through these constants.
     */
    public static final String KEY_IDUSER = PasswordChangeActivity.class.getCanonicalName() + ".KEY_IDUSER";
    public static final String KEY_EMAIL = PasswordChangeActivity.class.getCanonicalName() + ".KEY_EMAIL";

    private Validator mValidator;
    /**
     * Optional extra receiver of the result; when null, only the activity and the target fragment
     * are told.
     */
    private PreferenceManager.OnActivityResultListener mResultListener;

    /**
     * The sequence values order NotEmpty before Email, so an empty field is judged by the empty
     * rule first.
     */
    @BindView(R.id.password_recovery_email) @Email(messageResId = R.string.validator_email, sequence = 2) @NotEmpty(sequence = 1) EditText mEmail;
    @BindView(R.id.loader) FrameLayout mLoader;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null root because the AlertDialog supplies the parent once setView is
        // called.
        View view = getActivity().getLayoutInflater().inflate(R.layout.password_recovery__dialog, null);
        ButterKnife.bind(this, view);
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle(R.string.password_recovery_title)
                .setPositiveButton(R.string._ok, null)
                .setNegativeButton(R.string._cancel, null);
        // The buttons get null listeners in the builder and are rewired once shown, because
        // AlertDialog's own button handling dismisses the dialog on click; owning the click keeps
        // it open while validation and the lookup run.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(di -> {
            AlertDialog d = (AlertDialog) di;
            // validate(false) runs the rules on this thread, and the outcome arrives in
            // onValidationSucceeded or onValidationFailed.
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view1 -> mValidator.validate(false));
            d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view1 -> getDialog().cancel());
        });
        return dialog;
    }

    private void findUserByEmail() {
        // Read and trimmed once, so the address put into the result is the same one sent to the
        // server.
        final String email = mEmail.getText().toString().trim();
        final AlertDialog d = (AlertDialog) getDialog();
        // Locking the buttons and field prevents a second lookup or a cancel while the request is
        // in flight; both callbacks unlock them.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        mEmail.setEnabled(false);
        mLoader.setVisibility(View.VISIBLE);
        AuthApi.findUserByEmail(email, new RestCallback<AuthApi.FindUserResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                d.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                mEmail.setEnabled(true);
                mLoader.setVisibility(View.GONE);
                error.show();
            }

            @Override
            public void success(AuthApi.FindUserResponse findUserResponse, Response response) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                d.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                mEmail.setEnabled(true);
                mLoader.setVisibility(View.GONE);
                Intent data = new Intent();
                data.putExtra(KEY_IDUSER, findUserResponse.idUser);
                data.putExtra(KEY_EMAIL, email);
                // Each receiver is null-checked because the response may arrive after the dialog
                // is detached, or no target fragment was set.
                if( getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, data);
                }
                if( getTargetFragment() != null ) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                }
                if( mResultListener != null ) {
                    // The listener always receives request code 0, since it has no request code of
                    // its own.
                    mResultListener.onActivityResult(0, Activity.RESULT_OK, data);
                }
                // cancel rather than dismiss, so a cancel listener on the dialog also fires.
                if( getDialog() != null ) {
                    getDialog().cancel();
                }
            }
        });
    }

    public void setResultListener(PreferenceManager.OnActivityResultListener resultListener) {
        mResultListener = resultListener;
    }

    @Override
    public void onValidationSucceeded() {
        // Reached only when every rule passed, so the lookup never starts with an empty or
        // malformed address.
        findUserByEmail();
    }

    @Override
    public void onValidationFailed(List<ValidationError> list) {
        // Failures stay on screen with the dialog still open, so the user can correct the address
        // and press OK again.
        ValidationUtils.showErrorsOnePerField(list);
    }
}
