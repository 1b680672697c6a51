/*
 * Verifies a user's phone by asking the server to send an SMS code, then checking a five-character
 * code that is typed in or read from an incoming SMS. On start it requests RECEIVE_SMS when
 * missing; with or without the permission a code is requested, but the SMS callback is registered
 * with OtoSession only while the permission is held. After a successful send, a progress area and
 * a one-minute watchdog appear if SMS can be received. A correct code yields a user id and secret,
 * which reach an OnVerifyListener host or become the activity's result, after a session flush when
 * logged in.
 */
package eu.quatavan.model.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Order;

import eu.quatavan.FillPhoneActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.lib.SmsReceiver;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.rule.Alnum;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.OtoConnection;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PhoneVerifyFragment extends BaseFragment implements View.OnClickListener, SmsReceiver.SmsReceivedCallback, Validator.ValidationListener {

    /**
     * 60 * 1000 ms: one minute before the progress area switches to the timeout message.
     */
    private static final long WATCHDOG_TIMEOUT = 60 * 1000;

    private Validator mValidator;
    /**
     * Bound to the main looper so the watchdog runnable updates views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts as the user to verify and is replaced by the id from a successful verify response;
     * mSecret is set only then.
     */
    private int mIdUser;
    private String mSecret;
    private OnVerifyListener mListener;

    @BindView(R.id.verify_phone_title) TextView mTitle;
    @BindView(R.id.verify_phone_info_message) TextView mInfoMessage;
    /**
     * Exactly five alphanumeric characters: MinLength and MaxLength are both 5, checked after
     * NotEmpty.
     */
    @BindView(R.id.verify_phone_code) @Order(1) @NotEmpty(sequence = 1) @MinLength(sequence = 2, value = 5) @MaxLength(sequence = 3, value = 5) @Alnum(sequence = 4) EditText mCode;
    @BindView(R.id.loader) FrameLayout mLoader;

    @BindView(R.id.verify_phone_progress_container) ViewGroup mProgressContainer;
    @BindView(R.id.verify_phone_progress_text) TextView mProgressText;
    @BindView(R.id.verify_phone_progress_bar) ProgressBar mProgressBar;
    @BindView(R.id.verify_phone_timeout) TextView mProgressTimeout;

    @BindView(R.id.coordinator) CoordinatorLayout mCoordinatorLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if( context instanceof OnVerifyListener ) {
            mListener = (OnVerifyListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_verify__fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if( args != null ) {
            // getInt returns 0 when the key is absent, and the check below rejects that.
            mIdUser = args.getInt(FillPhoneActivity.KEY_ID_USER);
        } else {
            mIdUser = OtoPreferences.getInstance().getUser().idUser;
        }
        // Zero means no user id came from the arguments or the stored user, so no code can be
        // requested.
        if( mIdUser == 0 ) {
            throw new IllegalArgumentException("You must provide non empty value for KEY_IDUSER");
        }
        if( args != null && args.containsKey(FillPhoneActivity.KEY_VERIFY_INFO_MESSAGE) ) {
            mInfoMessage.setText(args.getString(FillPhoneActivity.KEY_VERIFY_INFO_MESSAGE));
        } else {
            mInfoMessage.setVisibility(View.GONE);
        }
        // Hidden until a send succeeds on a device able to receive the SMS.
        mProgressContainer.setVisibility(View.GONE);
        view.findViewById(R.id.verify_phone_submit).setOnClickListener(this);
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if( !hasPermission(Manifest.permission.RECEIVE_SMS) ) {
            // The request code is derived from the class, so onRequestPermissionsResult can
            // recognize its own answer.
            requestPermissions(new String[] { Manifest.permission.RECEIVE_SMS }, Base.getClass8BitHashCode(PhoneVerifyFragment.class));
        } else {
            // The callback is registered before the send, so an SMS that arrives quickly is not
            // missed.
            OtoSession.getInstance().addCallback((SmsReceiver.SmsReceivedCallback) this);
            startVerification();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The watchdog is posted again by the code request made on the next start.
        mHandler.removeCallbacksAndMessages(null);
        // Mirrors onStart, which registers the callback only when the permission is held.
        if( hasPermission(Manifest.permission.RECEIVE_SMS) ) {
            OtoSession.getInstance().removeCallback((SmsReceiver.SmsReceivedCallback) this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if( requestCode == Base.getClass8BitHashCode(PhoneVerifyFragment.class) ) {
            // Denial still sends the code so the user can type it; only automatic SMS reading is
            // skipped.
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                OtoSession.getInstance().addCallback((SmsReceiver.SmsReceivedCallback) this);
                startVerification();
            } else {
                startVerification();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        // A pass leads to verifyCode with the trimmed text; a failure shows the field errors.
        mValidator.validate(false);
    }

    private void startVerification() {
        AuthApi.smsVerifySend(mIdUser, new RestCallback<EmptyResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override
            public void success(EmptyResponse userResponse, Response response) {
                // The response may arrive after the fragment left its activity; isAdded guards the
                // context and view access below.
                if( isAdded() ) {
                    OtoConnection connection = new OtoConnection(getContext());
                    // The progress and watchdog appear only when an SMS can be caught
                    // automatically.
                    if( hasPermission(Manifest.permission.RECEIVE_SMS) && connection.isTelephony() ){
                        mProgressContainer.setVisibility(View.VISIBLE);
                        startWatchdog();
                    }
                }
            }
        });
    }

    @Override
    public void onSmsReceived(SmsMessage sms) {
        // Takes the first run of five digits in the body: "Your code is 48213." yields 48213, and
        // "123456" yields 12345; a body with no five consecutive digits is ignored.
        Pattern compiledPattern = Pattern.compile("(\\d{5})");
        Matcher m = compiledPattern.matcher(sms.getDisplayMessageBody());
        if( m.find() ) {
            // The code is written into the field as well as sent, so the user sees what was
            // submitted.
            mCode.setText((CharSequence) m.group(0));
            verifyCode(m.group(0));
        }
    }

    private void verifyCode(String code) {
        // The keyboard is hidden and the loader shown; both callbacks hide the loader again.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCode.getWindowToken(), 2);
        mLoader.setVisibility(View.VISIBLE);
        AuthApi.smsVerifyCode(mIdUser, code, new RestCallback<AuthApi.SmsVerifyResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                mLoader.setVisibility(View.GONE);
                // Silent errors appear in a snackbar on this screen instead of through
                // RestError.show.
                if( error.isSilent() ) {
                    SnackbarFactory.with(mCoordinatorLayout).makeError(error.getMessage(), 0).show();
                } else {
                    error.show();
                }
            }

            @Override
            public void success(AuthApi.SmsVerifyResponse verifyResponse, Response response) {
                mLoader.setVisibility(View.GONE);
                // A false result means the code was wrong; the user stays here and can retry.
                if( verifyResponse.result ) {
                    mIdUser = verifyResponse.idUser;
                    mSecret = verifyResponse.secret;
                    NotificationsManager.getInstance().setExpired();
                    // A logged-in session is flushed first and the result is delivered when the
                    // flush completes; otherwise delivery happens at once.
                    if( OtoSession.getInstance().isLogged() ) {
                        OtoSession.getInstance().flush(mOnFlushComplete);
                    } else {
                        mOnFlushComplete.onActionComplete(true);
                    }
                } else {
                    SnackbarFactory.with(mCoordinatorLayout).makeError(R.string.verify_phone_not_valid, 0).show();
                }
            }
        });
    }

    /**
     * Delivers mIdUser and mSecret; the result flag passed to it is not read.
     */
    OtoSession.OnActionCompleteListener mOnFlushComplete = new OtoSession.OnActionCompleteListener() {
        @Override
        public void onActionComplete(boolean result) {
            if( mListener != null ) {
                mListener.onPhoneVerified(mIdUser, mSecret);
            } else {
                Intent data = new Intent();
                data.putExtra(FillPhoneActivity.KEY_ID_USER, mIdUser);
                data.putExtra(FillPhoneActivity.KEY_HASH_USER, mSecret);
                Activity activity = getActivity();
                // If the fragment has no activity any more, nothing is delivered.
                if( activity != null ) {
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            }
        }
    };

    private void startWatchdog() {
        // All three views are reset each time, so a later start after a timeout shows the progress
        // again.
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.VISIBLE);
        mProgressTimeout.setVisibility(View.GONE);
        // After WATCHDOG_TIMEOUT the bar and text give way to the timeout message.
        mHandler.postDelayed(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mProgressTimeout.setVisibility(View.VISIBLE);
        }, WATCHDOG_TIMEOUT);
    }

    @Override
    public void onValidationSucceeded() {
        verifyCode(mCode.getText().toString().trim());
    }

    @Override
    public void onValidationFailed(List<ValidationError> list) {
        // Verification is not attempted; the user fixes the code and submits again.
        ValidationUtils.showErrorsOnePerField(list);
    }

    public interface OnVerifyListener {
        void onPhoneVerified(int idUser, String secret);
    }
}
