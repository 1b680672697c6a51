/*
 * Runs a two-step password change in a dialog: on show it asks the server about the user's
 * password, then shows either a verify section for the current password or a set section for a new
 * one. Both sections live in one inflated layout and are toggled by updateGui from mState. The OK
 * button validates the visible section with Saripaar; a passed verify moves to the set step, and a
 * passed set sends the new password with the idUser and secret kept in mCheckResponse, stores it
 * in the user preferences and reports RESULT_OK to the target fragment.
 */
package eu.quatavan.model.profile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;

import eu.quatavan.R;
import eu.quatavan.base.BaseAlertDialogFragment;
import eu.quatavan.lib.rule.CheckPasswordQuickRule;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.OtoSecurity;
import eu.quatavan.util.ViewHelper;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordDialog extends BaseAlertDialogFragment implements DialogInterface.OnShowListener {

    @BindView(R.id.loader) FrameLayout mLoader;

    /**
     * Null until the server check answers; while null both sections are hidden and OK does
     * nothing, which also holds if that check fails.
     */
    private State mState = null;

    enum State {VERIFY, SET}

    class ViewHolder {
        ViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    class ViewHolderVerify extends ViewHolder {
        /**
         * Checked by mValidator in the VERIFY step, together with the quick rule added in
         * mPositiveClick; entries must be 8 to 32 characters long.
         */
        @NotEmpty(sequence = 1) @MinLength(value = 8, messageResId = R.string.validator_min_length_password, sequence = 2) @MaxLength(value = 32, sequence = 3) @Password(min = 8, messageResId = R.string.validator_password, sequence = 4) @Order(1) @BindView(R.id.verify_password) EditText password;
        @BindView(R.id.verify_container) LinearLayout parent;

        ViewHolderVerify(View v) {
            super(v);
        }
    }

    private ViewHolderVerify mVHVerify;

    /**
     * Holds the idUser and secret for passwordChange; it is assigned on both paths into SET, by
     * the initial check or by the quick rule after a passed verify.
     */
    private AuthApi.SmsVerifyResponse mCheckResponse;

    class ViewHolderSet extends ViewHolder {
        @NotEmpty(sequence = 1) @MinLength(value = 8, messageResId = R.string.validator_min_length_password, sequence = 2) @MaxLength(value = 32, sequence = 3) @Password(min = 8, messageResId = R.string.validator_password, sequence = 4) @Order(1) @BindView(R.id.set_password) EditText password;
        @NotEmpty(sequence = 1) @MinLength(value = 8, messageResId = R.string.validator_min_length_password, sequence = 2) @MaxLength(value = 32, sequence = 3) @ConfirmPassword(sequence = 5, messageResId = R.string.validator_passwords_not_match) @Order(2) @BindView(R.id.set_password2) EditText password2;
        @BindView(R.id.set_container) LinearLayout parent;

        ViewHolderSet(View v) {
            super(v);
        }
    }

    private ViewHolderSet mVHSet;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.profile_change_password__dialog, null, false);
        // Binds mLoader on the dialog itself; the two holders below bind their own sections from
        // the same root view.
        ButterKnife.bind(this, view);
        ViewHelper.cleanPlaceholders(view);
        mVHVerify = new ViewHolderVerify(view);
        mVHSet = new ViewHolderSet(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
               .setTitle(R.string.password_change_activity_title)
               .setPositiveButton(R.string._ok, null)
               .setNegativeButton(R.string._cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    private CheckPasswordQuickRule mCheckRule;

    @Override public void onShow(DialogInterface dialog) {
        getPositiveButton().setOnClickListener(mPositiveClick);
        getNegativeButton().setOnClickListener(mNegativeClick);
        // Cancel by back press or touch outside reports RESULT_CANCELED; the Cancel button calls
        // dismiss instead, which does not fire this listener, so it reports on its own.
        getDialog().setOnCancelListener(dialog1 -> {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
        updateGui(null);
        mLoader.setVisibility(View.VISIBLE);
        // The result flag decides the first step: true leads to SET with the response kept for the
        // change call, false to VERIFY.
        AuthApi.checkPassword(null, new RestCallback<AuthApi.SmsVerifyResponse>() {
            @Override public void failure(RestError error, RetrofitError e) {
                mLoader.setVisibility(View.GONE);
                // On failure mState stays null, so neither section shows and OK stays inert; only
                // Cancel or back closes the dialog.
                error.show();
            }

            @Override public void success(AuthApi.SmsVerifyResponse smsVerifyResponse, Response response) {
                if (smsVerifyResponse.result) { //means password does not exists
                    mCheckResponse = smsVerifyResponse; // we will use it later
                    mLoader.setVisibility(View.GONE);
                    updateGui(State.SET);
                } else {
                    mLoader.setVisibility(View.GONE);
                    updateGui(State.VERIFY);
                }
            }
        });

    }

    /**
     * Example: VERIFY shows only the verify container, SET only the set container, and null hides
     * both.
     */
    void updateGui(State state) {
        mState = state;
        mVHVerify.parent.setVisibility(mState == null || mState == State.SET ? View.GONE : View.VISIBLE);
        mVHSet.parent.setVisibility(mState == null || mState == State.VERIFY ? View.GONE : View.VISIBLE);
    }

    View.OnClickListener mNegativeClick = v -> {
        getDialog().dismiss();
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    };

    View.OnClickListener mPositiveClick = v -> {
        if (mState == null) return;
        switch (mState) {
            case VERIFY:
                mLoader.setVisibility(View.VISIBLE);
                // A fresh rule and validator are built on each click; the success listener reads
                // the response from mCheckRule, so it must be the rule used in this run.
                mCheckRule = new CheckPasswordQuickRule(4);
                mValidator = new Validator(mVHVerify);
                this.mValidator.put(mVHVerify.password, mCheckRule);
                this.mValidator.setValidationListener(this.mVerifyValidationListener);
                // validate(true) runs the rules off the main thread and reports through the
                // listener, which is why the loader stays visible until a listener method hides
                // it.
                this.mValidator.validate(true);
                break;
            case SET:
                mLoader.setVisibility(View.VISIBLE);
                mValidator = new Validator(mVHSet);
                this.mValidator.setValidationListener(this.mSetValidationListener);
                this.mValidator.validate(true);
                break;
        }
    };

    private Validator mValidator;

    Validator.ValidationListener mVerifyValidationListener = new Validator.ValidationListener() {
        @Override public void onValidationSucceeded() {
            mLoader.setVisibility(View.GONE);
            // The quick rule's server response supplies the idUser and secret needed by the SET
            // step.
            mCheckResponse = mCheckRule.getResponse();
            updateGui(State.SET);
        }

        @Override public void onValidationFailed(List<ValidationError> errors) {
            mLoader.setVisibility(View.GONE);
            ValidationUtils.showErrorsOnePerField(errors);
        }
    };

    Validator.ValidationListener mSetValidationListener = new Validator.ValidationListener() {
        // The loader shown by the OK click stays visible through the server call and is hidden
        // only in its callbacks.
        @Override public void onValidationSucceeded() {
            String newPassword = mVHSet.password.getText().toString();
            AuthApi.passwordChange(mCheckResponse.idUser, mCheckResponse.secret, newPassword, new RestCallback<EmptyResponse>() {
                @Override public void failure(RestError error, RetrofitError e) {
                    mLoader.setVisibility(View.GONE);
                    error.show();
                }

                @Override public void success(EmptyResponse response, Response response2) {
                    mLoader.setVisibility(View.GONE);
                    OtoPreferences.User user = OtoPreferences.getInstance().getUser();
                    user.password = newPassword;
                    // The stored user keeps both the plain new password and its SHA-1 hash; save
                    // persists them.
                    user.passwordHash = OtoSecurity.sha1(newPassword);
                    user.save();
                    Toast.makeText(getContext(), R.string.password_has_been_changed, Toast.LENGTH_LONG).show();
                    getDialog().dismiss();
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                }
            });
        }

        @Override public void onValidationFailed(List<ValidationError> errors) {
            mLoader.setVisibility(View.GONE);
            ValidationUtils.showErrorsOnePerField(errors);
        }
    };

}
