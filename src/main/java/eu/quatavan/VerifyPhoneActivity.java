/*
 * Confirms a user's phone with a three-character code sent by SMS. The user id comes from the
 * launching intent or from the stored user. Each start asks the server to send a code. When the
 * send succeeds and the device can receive SMS, a progress view with a 60-second watchdog appears.
 * The code is either typed and submitted through the form or taken from an incoming SMS delivered
 * via OtoSession callbacks. A true verification marks notifications expired, flushes the session
 * if logged in, then finishes with RESULT_OK for the caller.
 */
package eu.quatavan;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.evtenex.android.common.libs.validator.Form;
import com.evtenex.android.common.libs.validator.Validate;
import com.evtenex.android.common.libs.validator.validator.AlnumValidator;
import com.evtenex.android.common.libs.validator.validator.MaxLengthValidator;
import com.evtenex.android.common.libs.validator.validator.MinLengthValidator;
import com.evtenex.android.common.libs.validator.validator.NotEmptyValidator;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.EmptyResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.api.common.BooleanActionResponse;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.SmsReceiver;
import eu.quatavan.model.account.AccountUrl;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.OtoConnection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyPhoneActivity extends AppCompatActivity implements View.OnClickListener, SmsReceiver.OnSmsReceivedCallback {

    /**
     * Keys are prefixed with the canonical class name so they cannot clash with other extras on
     * the same intent.
     */
    public static final String KEY_IDUSER =
            VerifyPhoneActivity.class.getCanonicalName() + ".KEY_IDUSER";
    public static final String KEY_INFO_MESSAGE =
            VerifyPhoneActivity.class.getCanonicalName() + ".KEY_INFO_MESSAGE";

    /**
     * Milliseconds the waiting indicator stays up before the timeout view replaces it: 60000 ms is
     * 60 s.
     */
    private static final long WATCHDOG_TIMEOUT = 60000L;

    private EditText mCode;
    private TextView mInfoMessage;
    private int mIdUser;
    private ViewGroup mProgressContainer;
    /**
     * Bound to the main looper so the watchdog runnable can touch views; onDestroy clears it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Form mForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            // getInt returns 0 when the key is absent, so extras without KEY_IDUSER fail the check
            // below instead of falling back to the stored user.
            mIdUser = extras.getInt(KEY_IDUSER);
        } else {
            mIdUser = OtoPreferences.getInstance().getUser().idUser;
        }
        // Without a user id no code can be sent or verified, so this throws before any view is set
        // up.
        if (mIdUser == 0) {
            throw new IllegalArgumentException("You must provide non empty value for KEY_IDUSER");
        }

        setContentView(R.layout.verify_phone__activity);

        mInfoMessage = (TextView) findViewById(R.id.verify_phone_info_message);
        if (extras != null && extras.containsKey(KEY_INFO_MESSAGE)) {
            mInfoMessage.setText(extras.getString(KEY_INFO_MESSAGE));
        } else {
            mInfoMessage.setVisibility(View.GONE);
        }

        mCode = (EditText) findViewById(R.id.verify_phone_code);

        mProgressContainer = (ViewGroup) findViewById(R.id.verify_phone_progress_container);
        mProgressContainer.setVisibility(View.GONE);

        findViewById(R.id.verify_phone_submit).setOnClickListener(this);

        mForm = new Form();

        Validate phone = new Validate(mCode);
        phone.addValidator(new NotEmptyValidator(this));
        // The code must be exactly 3 alphanumeric characters, matching the three digits
        // onSmsReceived extracts.
        phone.addValidator(new MinLengthValidator(this, 3));
        phone.addValidator(new MaxLengthValidator(this, 3));
        phone.addValidator(new AlnumValidator(this));

        mForm.addValidates(phone);

        TextView title = (TextView) findViewById(R.id.verify_phone_title);
        IconDrawable drawable = new IconDrawable(this, Iconify.IconValue.fa_mobile_phone)
                .colorRes(R.color.white).sizeDp(30);
        title.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        title.setCompoundDrawablePadding(DisplayHelper.dip(5));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The progress view and watchdog start only after the send succeeded, and only with
        // RECEIVE_SMS granted and telephony present; otherwise the user types the code by hand.
        OtoApiTask.OnApiResponseExListener<EmptyResponse> listener = new OtoApiTask.OnApiResponseExListener<EmptyResponse>() {
            @Override
            public void onApiResponse(EmptyResponse result, OtoApiException exception) {
                if (!BaseApiResponse.isValid(result, exception)) {
                    BaseApiResponse.showErrors(result, exception);
                } else {
                    OtoConnection conn = new OtoConnection(VerifyPhoneActivity.this);
                    if (checkSmsReceivePermission() && conn.isTelephony()) {
                        mProgressContainer.setVisibility(View.VISIBLE);
                        startWatchdog();
                    }
                }
            }
        };

        AccountUrl url = AccountUrl.forSmsVerifySend(mIdUser);

        // This runs on every onStart, so each return to the screen asks the server for another
        // code.
        OtoApiTask.factory(EmptyResponse.class, listener).execute(new OtoApiUrl[]{url});

        // Incoming SMS arrive through OtoSession callbacks; this registration pairs with the
        // removal in onStop under the same permission check.
        if (checkSmsReceivePermission()) {
            OtoSession.getInstance().addCallback(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (checkSmsReceivePermission()) {
            OtoSession.getInstance().removeCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending watchdog runnable so it cannot touch views after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Validation here is synchronous; the code is sent only when every rule passes.
        if (mForm.validate()) {
            verifyCode(mCode.getText().toString().trim());
        }
    }

    /**
     * Asks the package manager whether this app holds RECEIVE_SMS; it does not prompt the user.
     */
    private boolean checkSmsReceivePermission() {
        PackageManager pm = getPackageManager();
        int hasPerm = pm.checkPermission(Manifest.permission.RECEIVE_SMS, getPackageName());
        return (hasPerm == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onSmsReceived(SmsMessage sms) {
        String body = sms.getDisplayMessageBody();
        // Takes the first three consecutive digits in the body, so 'code 12345' yields '123'. With
        // no match the SMS is ignored. A match is sent straight away, without the form's checks.
        Pattern p = Pattern.compile("(\\d{3})");
        Matcher m = p.matcher(body);
        if (m.find()) {
            mCode.setText(m.group(0));

            // Verify code
            verifyCode(m.group(0));
        }
    }

    private void verifyCode(String code) {
        OtoApiTask.OnApiResponseExListener<BooleanActionResponse> listener = new OtoApiTask.OnApiResponseExListener<BooleanActionResponse>() {
            @Override
            public void onApiResponse(BooleanActionResponse result, OtoApiException exception) {
                if (!BaseApiResponse.isValid(result, exception)) {
                    BaseApiResponse.showErrors(result, exception);
                } else {

                    // The success flag is ignored: the screen always ends with RESULT_OK, which
                    // RegisterActivity answers by logging in.
                    OtoSession.OnActionCompleteListener onFlushComplete = new OtoSession.OnActionCompleteListener() {
                        @Override
                        public void onActionComplete(boolean success) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    };

                    // A false result keeps the screen open with a toast, so the user can try
                    // another code.
                    if (result.result) {
                        NotificationsManager.getInstance().setExpired();

                        if (OtoSession.getInstance().isLogged()) {
                            // Relog user
                            OtoSession.getInstance().flush(onFlushComplete);
                        } else {
                            onFlushComplete.onActionComplete(true);
                        }
                    } else {
                        Toast.makeText(VerifyPhoneActivity.this, R.string.verify_phone_not_valid, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };


        AccountUrl url = AccountUrl.forSmsVerifyCode(mIdUser, code);

        OtoApiTask.factory(BooleanActionResponse.class, listener).execute(new OtoApiUrl[]{url});
    }

    private void startWatchdog() {
        // Resets the views to the waiting state, so a repeated call starts from the same view as
        // the first.
        findViewById(R.id.verify_phone_progress_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.verify_phone_progress_text).setVisibility(View.VISIBLE);
        findViewById(R.id.verify_phone_timeout).setVisibility(View.GONE);

        // Any earlier runnable is removed first, so only the latest one fires 60 s later.
        mHandler.removeCallbacksAndMessages(null);
        // When it fires, the progress bar and text hide and the timeout view shows. The SMS
        // callback stays registered until onStop, so a late SMS can still fill in and verify the
        // code.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.verify_phone_progress_bar).setVisibility(View.GONE);
                findViewById(R.id.verify_phone_progress_text).setVisibility(View.GONE);
                findViewById(R.id.verify_phone_timeout).setVisibility(View.VISIBLE);
            }
        }, WATCHDOG_TIMEOUT);
    }
}
