/*
 * Lets a user set a new password. The launching intent must carry a user id and a secret in its
 * extras. Tapping submit runs the annotated field rules on both password fields. If they pass, the
 * trimmed password goes to AuthApi.passwordChange. On success the password is handed back to the
 * caller as a result extra and the screen closes. The submit button stays disabled while the
 * request is in flight.
 */
package eu.quatavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;

import eu.quatavan.base.BaseAppCompatActivity;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PasswordChangeActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * The keys are prefixed with the class's canonical name, so they cannot clash with other
     * extras in the same intent. KEY_IDUSER and KEY_SECRET are inputs; KEY_PASSWORD is the output
     * extra.
     */
    public static final String KEY_IDUSER = PasswordChangeActivity.class.getCanonicalName() + ".KEY_IDUSER";
    public static final String KEY_SECRET = PasswordChangeActivity.class.getCanonicalName() + ".KEY_SECRET";
    public static final String KEY_PASSWORD = PasswordChangeActivity.class.getCanonicalName() + ".KEY_PASSWORD";

    private int mIdUser;
    private String mSecret;

    /**
     * Saripaar checks these rules in ascending sequence: non-empty, then at least 8 characters,
     * then at most 32, then the password rule. Order(1) validates this field before the
     * confirmation field.
     */
    @BindView(R.id.password_change_password)
    @Password(min = 8, messageResId = R.string.validator_password, sequence = 4)
    @MaxLength(value = 32, sequence = 3)
    @MinLength(value = 8, messageResId = R.string.validator_min_length_password, sequence = 2)
    @NotEmpty(sequence = 1)
    @Order(1)
    EditText mPassword;
    @BindView(R.id.password_change_password2)
    @ConfirmPassword(messageResId = R.string.password_change_not_equal, sequence = 4)
    @MaxLength(value = 32, sequence = 3)
    @MinLength(value = 8, messageResId = R.string.validator_min_length_password, sequence = 2)
    @NotEmpty(sequence = 1)
    @Order(2)
    EditText mPassword2;

    @BindView(R.id.password_change_submit)
    OtoButton mBtnSubmit;

    /**
     * Called by the validator after mValidator.validate() in onClick. It receives either success
     * or the list of failed rules.
     */
    Validator.ValidationListener mValidationListener = new Validator.ValidationListener() {

        @Override
        public void onValidationSucceeded() {
            // Disabling the button prevents a second submission until a callback re-enables it.
            mBtnSubmit.setEnabled(false);
            // The trimmed value is both sent to the server and returned to the caller, so the two
            // always match.
            final String password = mPassword.getText().toString().trim();

            AuthApi.passwordChange(mIdUser, mSecret, password, new RestCallback<EmptyResponse>() {
                @Override
                public void failure(RestError restError, RetrofitError error) {
                    mBtnSubmit.setEnabled(true);
                    restError.show();
                }

                @Override
                public void success(EmptyResponse emptyResponse, Response response) {
                    mBtnSubmit.setEnabled(true);
                    // The keyboard is hidden before finish() so it does not linger over the screen
                    // that becomes visible.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    Intent result = new Intent();
                    // The calling activity receives the new password through this extra, together
                    // with RESULT_OK.
                    result.putExtra(KEY_PASSWORD, password);
                    setResult(Activity.RESULT_OK, result);

                    finish();
                }
            });
        }

        @Override
        public void onValidationFailed(List<ValidationError> errors) {
            ValidationUtils.showErrorsOnePerField(errors);
        }
    };
    private Validator mValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there is no intent or no extras, the calls below throw. The exception is swallowed,
        // which leaves mIdUser at 0 and mSecret at null for the Validate checks that follow.
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        try {
            mIdUser = extras.getInt(KEY_IDUSER);
            mSecret = extras.getString(KEY_SECRET);
        } catch (Exception ignore) {
        }

        Validate.notZero(mIdUser, "You must provide non zero value for KEY_IDUSER");
        Validate.notNull(mSecret, "You must provide non empty value for KEY_SECRET");

        setContentView(R.layout.password_change__activity);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Binding must come after setContentView, because the views are looked up in the inflated
        // window.
        ButterKnife.bind(this);

        mBtnSubmit.setOnClickListener(this);

        // The validator reads the rule annotations on this activity's fields, so the fields must
        // be bound before validate() runs.
        mValidator = new Validator(this);
        mValidator.setValidationListener(mValidationListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.password_change_submit) {
            mValidator.validate();
        }
    }
}
