/*
 * Login dialog that collects a login and password, checks that both are non-empty, and sends them
 * for the active session's user through an asynchronous API task. A click on the apply button runs
 * the validators, shows a blocking progress dialog and starts the request. The response hides the
 * progress dialog and then either reloads the user and closes the dialog or shows the returned
 * errors. A "login" argument, when present, prefills the login field.
 */
package eu.quatavan.sdk.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evtenex.android.common.libs.validator.sdk.Form;
import com.evtenex.android.common.libs.validator.sdk.Validate;
import com.evtenex.android.common.libs.validator.sdk.validator.sdk.NotEmptyValidator;

import eu.quatavan.sdk.R;
import eu.quatavan.sdk.api.provider.OtoApiTask;
import eu.quatavan.sdk.api.url.OtoApiUrl;
import eu.quatavan.sdk.api.url.UserUrl;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.model.SdkUser;
import eu.quatavan.sdk.util.OtoSecurity;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class OtoLoginDialogFragment extends OtoDialogFragment implements View.OnClickListener {

    /**
     * The views and the form are bound in onCreateView; onClick and registerUserByLogin rely on
     * them being set.
     */
    private EditText mLogin;
    private EditText mPassword;
    private Form mForm;
    /**
     * Created on first use and reused for later requests.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog__login, container, false);

        Button closeBtn = (Button) v.findViewById(R.id.btnTopCancel);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button registerBtn = (Button) v.findViewById(R.id.btnApply);
        registerBtn.setOnClickListener(this);

        mLogin = (EditText) v.findViewById(R.id.editLogin);
        mPassword = (EditText) v.findViewById(R.id.editPassword);

        // Prefills only an empty login field; when a login was supplied, focus jumps straight to
        // the password.
        if(mLogin.length() == 0 && getArguments() != null) {
            mLogin.setText(getArguments().getString("login"));
            if (mLogin.length() > 0) {
                mPassword.requestFocus();
            }
        }

        setupValidators();

        return v;
    }

    @Override
    public void show(FragmentManager manager) {
        super.show(manager, this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnApply) {
            // Nothing is sent unless both NotEmpty validators set up in setupValidators pass.
            if(mForm.validate()) {
                showProgressDialog();
                registerUserByLogin();
            }
        }
    }

    private void registerUserByLogin() {
        try {
            final SdkSession session = SdkSession.getActiveSession();
            // Without an open session or its user there is nothing to log in against, so the
            // progress dialog shown by onClick is hidden and the dialog closes.
            if (session == null || !session.isOpened()) {
                Toast.makeText(getActivity(), "Session closed or not started", Toast.LENGTH_LONG).show();
                hideProgressDialog();
                dismiss();
                return;
            }

            final SdkUser user = session.getActiveUser();
            if (user == null) {
                Toast.makeText(getActivity(), "Session user not found", Toast.LENGTH_LONG).show();
                hideProgressDialog();
                dismiss();
                return;
            }

            // The password reaches the URL builder only after OtoSecurity.sha1; the checked
            // exceptions caught below come from this step.
            OtoApiUrl url = UserUrl.forLogin(
                    user, mLogin.getText().toString(), OtoSecurity.sha1(mPassword.getText().toString())
            );

            OtoApiTask<OtoRegisterDialogPages.UserRegisterResponse> task = OtoApiTask.factory(
                    OtoRegisterDialogPages.UserRegisterResponse.class,
                    new OtoApiTask.OnApiResponseExListener<OtoRegisterDialogPages.UserRegisterResponse>() {
                        @Override
                        public void onApiResponse(OtoRegisterDialogPages.UserRegisterResponse result) {
                            hideProgressDialog();
                            // A null result leaves the dialog open with the progress hidden, so
                            // the user can try again.
                            if (result != null) {
                                if (result.isSuccess()) {

                                    // On success the session user is reloaded and the dialog
                                    // closes; on failure the dialog stays open and shows the
                                    // errors carried by the result.
                                    user.load();
                                    dismiss();
                                } else {
                                    result.showErrors(getActivity());
                                }
                            }
                        }
                    }
            );

            task.execute(url);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void setupValidators() {
        Context c = getActivity();
        mForm = new Form();

        Validate nameField = new Validate(mLogin);
        nameField.addValidator(new NotEmptyValidator(c, R.string.validateLogin));
        mForm.addValidates(nameField);

        Validate surnameField = new Validate(mPassword);
        surnameField.addValidator(new NotEmptyValidator(c, R.string.validatePassword));
        mForm.addValidates(surnameField);

    }

    private void showProgressDialog() {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }
        mProgressDialog.setMessage("Proszę czekać ...");
        // Not cancelable, so the user cannot dismiss it while the request is in flight; only
        // hideProgressDialog closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // Does nothing if no progress dialog was ever created.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
