/*
 * Collects registration details, validates them, sends them to the account API and then logs the
 * new user in. onCreate wires the fields, fills the phone from the SIM and the email from device
 * accounts, and builds one Form of per-field rules plus a combined phone rule. The button or the
 * password keyboard's Done key runs the form asynchronously, and register is called only when it
 * passes. An ACTIVE account logs in at once; otherwise VerifyPhoneActivity runs first, and its
 * RESULT_OK starts the same login. The session callback then opens HomeActivity or shows the
 * failure.
 */
package eu.quatavan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Pair;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evtenex.android.common.libs.validator.Form;
import com.evtenex.android.common.libs.validator.Validate;
import com.evtenex.android.common.libs.validator.validator.EmailValidator;
import com.evtenex.android.common.libs.validator.validator.MaxLengthValidator;
import com.evtenex.android.common.libs.validator.validator.MinLengthValidator;
import com.evtenex.android.common.libs.validator.validator.NotEmptyValidator;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;
import eu.quatavan.model.account.AccountUrl;
import eu.quatavan.model.routes.api.Status;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionException;
import eu.quatavan.model.session.OtoSessionState;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.validator.EmailRegisteredValidator;
import eu.quatavan.validator.PhoneRegisteredValidate;
import eu.quatavan.widget.OtoProgressDialog;

/**
 * Registration form
 */

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, OtoSession.StatusCallback {

    /**
     * register and both login calls read the fields' trimmed text when they run, so any edit made
     * while a request is pending is what gets used.
     */
    private EditText mTxtName;
    private EditText mTxtSurname;
    private EditText mTxtPhone;
    private EditText mTxtPrePhone;
    private EditText mTxtEmail;
    private EditText mTxtPassword;

    /**
     * Set by showLoader; hideLoader clears it only when the dialog is still showing.
     */
    private OtoProgressDialog mOpd;
    private Form mForm;
    /**
     * Prefix and number read from the SIM, or null when none was found. first fills mTxtPrePhone,
     * second fills mTxtPhone, and register compares second against the field.
     */
    private Pair<String, String> mSimPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register__activity);

        mTxtName = (EditText) findViewById(R.id.register_edit_name);
        mTxtSurname = (EditText) findViewById(R.id.register_edit_surname);
        mTxtPhone = (EditText) findViewById(R.id.register_edit_phone);
        mTxtPrePhone = (EditText) findViewById(R.id.register_edit_prephone);
        mTxtEmail = (EditText) findViewById(R.id.register_edit_email);
        mTxtPassword = (EditText) findViewById(R.id.register_edit_password);

        // Reformats the number while typing, so the field can hold separators; register strips
        // every non-digit before sending.
        mTxtPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        OtoConnection conn = new OtoConnection(this);
        mSimPhone = conn.getPhoneFromSim();
        if (mSimPhone != null) {
            mTxtPrePhone.setText(mSimPhone.first);
            mTxtPhone.setText(mSimPhone.second);

            // With a SIM number both fields are filled and then hidden, but they stay in the form,
            // so they are still validated and sent.
            findViewById(R.id.register_phone_container).setVisibility(View.GONE);
        }

        findViewById(R.id.register_btn_submit).setOnClickListener(this);

        // Prefill email from device accounts, preferring a Google account
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();
        // Each email-shaped account name overwrites the field, and the loop stops at the first
        // Google account. Example: accounts a (other type), b (com.google), c leave b in the
        // field; with no Google account, the last matching name stays.
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                mTxtEmail.setText(account.name);

                if (account.type.equalsIgnoreCase("com.google")) {
                    break;
                }
            }
        }

        // Rules: name and surname need at least 2 characters, password at least 6, prefix exactly
        // 2 (min and max are both 2), phone at least 9.
        Validate name = new Validate(mTxtName);
        name.addValidator(new MinLengthValidator(this, 2));

        Validate surname = new Validate(mTxtSurname);
        surname.addValidator(new MinLengthValidator(this, 2));

        Validate email = new Validate(mTxtEmail);
        email.addValidator(new EmailValidator(this));
        // Email gets both a format check and EmailRegisteredValidator, and this form is always run
        // through validateAsync.
        email.addValidator(new EmailRegisteredValidator(this));

        Validate pass = new Validate(mTxtPassword);
        pass.addValidator(new MinLengthValidator(this, 6));

        Validate prePhone = new Validate(mTxtPrePhone);
        prePhone.addValidator(new NotEmptyValidator(this));
        prePhone.addValidator(new MinLengthValidator(this, 2));
        prePhone.addValidator(new MaxLengthValidator(this, 2));

        Validate phone = new Validate(mTxtPhone);
        phone.addValidator(new NotEmptyValidator(this));
        phone.addValidator(new MinLengthValidator(this, 9));

        mForm = new Form();
        mForm.addValidates(name);
        mForm.addValidates(surname);
        mForm.addValidates(email);
        mForm.addValidates(pass);
        mForm.addValidates(prePhone);
        mForm.addValidates(phone);
        // Built from both phone fields, so this rule judges prefix and number together rather than
        // either field alone.
        mForm.addValidates(new PhoneRegisteredValidate(mTxtPrePhone, mTxtPhone));

        setBackgroundDrawable(mTxtName, Iconify.IconValue.fa_user);
        setBackgroundDrawable(mTxtSurname, Iconify.IconValue.fa_user);
        setBackgroundDrawable(mTxtPhone, Iconify.IconValue.fa_phone);
        setBackgroundDrawable(mTxtEmail, Iconify.IconValue.fa_at);
        setBackgroundDrawable(mTxtPassword, Iconify.IconValue.fa_key);

        // Only the password field reacts to the keyboard action, so Done there submits the same
        // way the button does.
        mTxtPassword.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        // The submit button is the only view registered, so it is the only case; register runs
        // only when every rule passed.
        switch (v.getId()) {
            case R.id.register_btn_submit:
                mForm.validateAsync(new Form.OnValidationListener() {
                    @Override
                    public void onValidate(boolean isValid) {
                        if (isValid) {
                            register();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Builds the register URL from trimmed field text and runs it through OtoApiTask with its own
     * loader. Prefix and phone lose every non-digit, e.g. '905 12-34' becomes '9051234'.
     */
    private void register() {
        // Only true when a SIM number was read and the field still holds that text. It compares
        // the digits only, ignoring the watcher's formatting characters.
        boolean isSameSim = mSimPhone != null && mSimPhone.second.replaceAll("[^0-9]", "").equals(mTxtPhone.getText().toString().trim().replaceAll("[^0-9]", ""));
        AccountUrl url = AccountUrl.forRegister(
                mTxtName.getText().toString().trim(),
                mTxtSurname.getText().toString().trim(),
                mTxtEmail.getText().toString().trim(),
                mTxtPassword.getText().toString().trim(),
                mTxtPrePhone.getText().toString().trim().replaceAll("[^0-9]", ""),
                mTxtPhone.getText().toString().trim().replaceAll("[^0-9]", ""),
                isSameSim
        );

        OtoApiTask.OnApiResponseExListener<AccountUrl.RegisterResponse> listener = new OtoApiTask.OnApiResponseExListener<AccountUrl.RegisterResponse>() {
            @Override
            public void onApiResponse(AccountUrl.RegisterResponse result, OtoApiException exception) {
                if (!BaseApiResponse.isValid(result, exception)) {
                    BaseApiResponse.showErrors(result, exception);
                } else {
                    // ACTIVE means no phone check is needed, so login starts and onStatusChange
                    // takes over. Any other status sends the user through VerifyPhoneActivity
                    // first.
                    if (result.status == Status.ACTIVE) {
                        // Start auth OtoSession
                        OtoSession session = OtoSession.getInstance();
                        session.addCallback(RegisterActivity.this);
                        session.login(mTxtEmail.getText().toString().trim(), mTxtPassword.getText().toString().trim(), true);
                        showLoader();
                    } else {
                        Intent intent = new Intent(RegisterActivity.this, VerifyPhoneActivity.class);
                        intent.putExtra(VerifyPhoneActivity.KEY_IDUSER, result.idUser);
                        intent.putExtra(VerifyPhoneActivity.KEY_INFO_MESSAGE,
                                getString(R.string.verify_phone_info_message));
                        // The request code is derived from the VerifyPhoneActivity class, and
                        // onActivityResult derives it the same way to recognise the answer.
                        Base.startActivityForResult(RegisterActivity.this, intent, Base.getClass16BitHashCode(VerifyPhoneActivity.class));
                    }
                }
            }
        };

        OtoApiTask
                .factory(AccountUrl.RegisterResponse.class, listener, this)
                .showLoader(true).execute(new OtoApiUrl[]{url});
    }

    @Override
    public void onStatusChange(OtoSession session, OtoSessionState state, OtoSessionException exception) {
        // Only the two end states are handled; for any other state the callback stays registered
        // and the loader stays up. Each end state removes the callback, so later session changes
        // no longer reach this screen.
        switch (state) {
            case OPENED_LOGGED:
                session.removeCallback(this);
                hideLoader();

                // Go to home
                Intent intent = new Intent(this, HomeActivity.class);
                Base.startActivity(this, intent);
                break;
            case OPENED_LOGIN_FAILED:
                session.removeCallback(this);
                hideLoader();

                // Uses the exception's message when there is one, else the generic login-failed
                // text.
                Toast.makeText(this, exception != null ? exception.getMessage() : getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from phone verification logs in; any other result leaves the user on
        // the form with nothing loading.
        if (requestCode == Base.getClass16BitHashCode(VerifyPhoneActivity.class) && resultCode == RESULT_OK) {
            // Login
            OtoSession session = OtoSession.getInstance();
            session.addCallback(this);
            session.login(mTxtEmail.getText().toString().trim(), mTxtPassword.getText().toString().trim(), true);
            showLoader();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each call makes a new dialog and replaces mOpd, and hideLoader dismisses only the one held
     * now.
     */
    protected void showLoader() {
        mOpd = new OtoProgressDialog(this);
        mOpd.show();
    }

    protected void hideLoader() {
        if (mOpd != null && mOpd.isShowing()) {
            mOpd.dismiss();
            mOpd = null;
        }
    }

    /**
     * Despite the name, places a 25 dp muted icon in the left compound-drawable slot with a 5 dp
     * gap and leaves the background as it is.
     */
    private void setBackgroundDrawable(TextView v, Iconify.IconValue iconValue) {
        IconDrawable drawable = new IconDrawable(this, iconValue)
                .colorRes(R.color.text_muted).sizeDp(25);
        v.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        v.setCompoundDrawablePadding(DisplayHelper.dip(5));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                mForm.validateAsync(new Form.OnValidationListener() {
                    @Override
                    public void onValidate(boolean isValid) {
                        if (isValid) {
                            register();
                        }
                    }
                });
                break;
        }
        // Returning false leaves the action unconsumed, so the default Done handling still runs
        // after validation has started.
        return false;
    }
}
