/*
 * Base for login screens. It validates the username and password fields, stores the login in
 * preferences, and starts a login through the OtoSession singleton while registering itself for
 * status callbacks. A Facebook path runs alongside: when the Facebook session opens, a "me"
 * request fetches the listed profile fields, and the result goes to OtoSession.fbLogin. On
 * OtoSession status changes the fragment hides its loader and either shows the failure or, on
 * success, starts an optional redirect from the launching intent, publishes a result and finishes
 * the activity. onActivityResult chains password recovery, phone verification and password change,
 * then refills the fields and logs in again.
 */
package eu.quatavan.model.account;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import eu.quatavan.FillPhoneActivity;
import eu.quatavan.PasswordChangeActivity;
import eu.quatavan.R;
import eu.quatavan.base.ActivityTracker;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionException;
import eu.quatavan.model.session.OtoSessionState;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.Validate;

import java.util.Arrays;
import java.util.List;

public abstract class BaseLoginFragment extends BaseFragment implements
        View.OnClickListener,
        OtoSession.StatusCallback,
        TextView.OnEditorActionListener,
        Validator.ValidationListener {

    private static final String TAG = BaseLoginFragment.class.getName();
    /**
     * Joined with commas into the "fields" parameter of the Facebook me request in
     * onSessionStateChange.
     */
    public final static List<String> FIELDS = Arrays.asList("id", "email", "name", "first_name",
            "last_name", "gender", "link", "locale", "picture", "timezone", "updated_time", "verified");
    /**
     * Read permissions requested by the Facebook login button.
     */
    public static final List<String> LOGIN_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday", "user_about_me");
    /**
     * Extras the launching activity's intent may carry to prefill the fields or to choose where to
     * go after a successful login.
     */
    public static final String KEY_EMAIL = "eu.quatavan.LoginFragment.EMAIL";
    public static final String KEY_PASSWORD = "eu.quatavan.LoginFragment.PASSWORD";
    public static final String KEY_REDIRECT_INTENT = "eu.quatavan.LoginFragment.REDIRECT_INTENT";
    public static final String KEY_REDIRECT_CLAZZ = "eu.quatavan.LoginFragment.REDIRECT_CLAZZ";
    public static final String KEY_RESULT = "eu.quatavan.LoginFragment.RESULT";
    /**
     * Preference keys for the remembered login; the password key is only ever cleared by
     * onValidationSucceeded.
     */
    public static final String PREF_KEY_LOGIN = "eu.quatavan.LoginFragment.PREF_KEY_LOGIN";
    public static final String PREF_KEY_PASSWORD = "eu.quatavan.LoginFragment.PREF_KEY_PASSWORD";

    private FrameLayout mLoader;

    /**
     * These annotations are checked by the Validator built in onViewCreated; both fields stay null
     * when hasOwnControls returns false.
     */
    @Length(min = 2, messageResId = R.string.validator_min_length)
    @NotEmpty(messageResId = R.string.validator_required)
    EditText mEditUsername;

    @Length(min = 2, messageResId = R.string.validator_min_length)
    @NotEmpty(messageResId = R.string.validator_required)
    EditText mEditPassword;
    private Button mLoginBtn;
    private LoginButton mFbLoginBtn;

    private String mEmail;
    private String mPassword;
    private OtoSession mSession;

    private Intent mRedirectIntent;
    private Class<? extends Activity> mRedirectClazz;

    /**
     * User id returned by the recovery dialog; it must be above 0 before the phone verification
     * and password change steps start.
     */
    private int mIdUser;
    private Response mResponse;
    private GraphUser mGraphUser;
    /**
     * True while a Facebook-based login is running, so that a failure also closes the Facebook
     * session.
     */
    private boolean mPendingFbLogin;

    private OtoPreferences mPref = OtoPreferences.getInstance();

    private Validator mValidator;

    /**
     * The view is looked up only when a snackbar is made, so snackbars attach to whatever view the
     * fragment has at that time.
     */
    SnackbarFactory mSnackFactory = new SnackbarFactory(this::getView);

    /**
     * Whether this fragment has its own login controls inside; subclasses without them return false.
     */
    protected boolean hasOwnControls() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoader = (FrameLayout) view.findViewById(R.id.login_dialog_loader);

        // Control lookup, validation setup and prefilling happen only for subclasses that keep the
        // default true.
        if (hasOwnControls()) {
            mEditUsername = (EditText) view.findViewById(R.id.login_dialog_edit_username);
            mEditPassword = (EditText) view.findViewById(R.id.login_dialog_edit_password);
            mLoginBtn = (Button) view.findViewById(R.id.login_dialog_btn_login);
            mFbLoginBtn = (LoginButton) view.findViewById(R.id.login_dialog_btn_facebook);

            Validate.notNull(mEditUsername, "Your view must contains an EditText with 'R.id.login_dialog_edit_username'");
            Validate.notNull(mEditPassword, "Your view must contains an EditText with 'R.id.login_dialog_edit_password'");
            Validate.notNull(mLoginBtn, "Your view must contains an Button with 'R.id.login_dialog_btn_login'");
            Validate.notNull(mLoginBtn, "Your view must contains an FrameLayout with 'R.id.login_dialog_loader'");

            if (isFacebookEnabled()) {
                Validate.notNull(mFbLoginBtn, "Your view must contains an LoginButton with 'R.id.login_dialog_btn_facebook'");
            }

            mEditPassword.setOnEditorActionListener(this);
            mLoginBtn.setOnClickListener(this);


            setBackgroundDrawable(mEditUsername, FontAwesomeIcons.fa_at);
            setBackgroundDrawable(mEditPassword, FontAwesomeIcons.fa_unlock_alt);

            // Prefills from preferences; because each successful validation saves null for the
            // password key, the password field normally starts empty.
            mEditUsername.setText(mPref.getString(PREF_KEY_LOGIN, null));
            mEditPassword.setText(mPref.getString(PREF_KEY_PASSWORD, null));

            mValidator = new Validator(this);
            mValidator.setValidationListener(this);

            if (isFacebookEnabled()) {
                mFbLoginBtn.setFragment(this);
                mFbLoginBtn.setReadPermissions(LOGIN_PERMISSIONS);
                mFbLoginBtn.setVisibility(isFacebookEnabled() ? View.VISIBLE : View.GONE);
            }

            // Done on the password keyboard runs validation; success continues in
            // onValidationSucceeded and failure in onValidationFailed. Returning false leaves the
            // key event unconsumed.
            mEditPassword.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mValidator.validate(true);
                }
                return false;
            });
        }


        // An open Facebook session without a matching app login is closed, so a new Facebook login
        // starts from a closed state.
        Session session = Session.getActiveSession();
        if (session != null && session.getState() == SessionState.OPENED && !OtoSession.getInstance().isLogged()) {
            session.close();
        }

        //additional information from activity
        Intent intent = getActivity().getIntent();
        if (intent != null) {

            // The null checks cover subclasses without their own controls, whose fields are never
            // bound.
            if (intent.hasExtra(KEY_EMAIL) && mEditUsername != null) {
                mEditUsername.setText(intent.getStringExtra(KEY_EMAIL));
            }

            if (intent.hasExtra(KEY_PASSWORD) && mEditPassword != null) {
                mEditPassword.setText(intent.getStringExtra(KEY_PASSWORD));
            }

            if (intent.hasExtra(KEY_REDIRECT_INTENT)) {
                try {
                    // A redirect is kept only if it resolves to an activity of this app. All four
                    // URI grant flags are cleared from it, so starting it later passes on no URI
                    // permissions the extra carried.
                    Intent redirectIntent = intent.getParcelableExtra(KEY_REDIRECT_INTENT);
                    if (redirectIntent != null && isOwnActivity(redirectIntent)) {
                        redirectIntent.setFlags(redirectIntent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        mRedirectIntent = redirectIntent;
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, "couldn`t get KEY_REDIRECT_INTENT", e);
                }
            }

            if (intent.hasExtra(KEY_REDIRECT_CLAZZ)) {
                try {
                    mRedirectClazz = (Class<? extends Activity>) intent.getSerializableExtra(KEY_REDIRECT_CLAZZ);
                } catch (ClassCastException e) {
                    Log.e(TAG, "couldn`t get KEY_REDIRECT_CLAZZ", e);
                }
            }
        }
    }

    private boolean isOwnActivity(Intent redirectIntent) {
        // resolveActivity gives null when no activity matches, which counts as not own.
        ComponentName component = redirectIntent.resolveActivity(getActivity().getPackageManager());
        return component != null && getActivity().getPackageName().equals(component.getPackageName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mSession is only set here, so onValidationSucceeded and loginWithFacebook depend on this
        // having run first.
        mSession = OtoSession.getInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request codes come from Base.getClass16BitHashCode of each target class. The three
        // blocks form a chain: the recovery dialog starts phone verification, which starts the
        // password change.
        if (requestCode == Base.getClass16BitHashCode(PasswordRecoveryDialog.class) && resultCode == Activity.RESULT_OK) {
            // A missing id defaults to 0 and leads to the wrong-response error below.
            mIdUser = intent.getIntExtra(PasswordRecoveryDialog.KEY_IDUSER, 0);
            mEmail = intent.getStringExtra(PasswordRecoveryDialog.KEY_EMAIL);

            if (mIdUser > 0) {
                Intent phoneValidationIntent = new Intent(getActivity(), FillPhoneActivity.class);
                phoneValidationIntent.putExtra(FillPhoneActivity.KEY_ID_USER, mIdUser);
                phoneValidationIntent.putExtra(FillPhoneActivity.KEY_MODE, FillPhoneActivity.Mode.ONLY_VERIFY);
                phoneValidationIntent.putExtra(FillPhoneActivity.KEY_VERIFY_INFO_MESSAGE, getString(R.string.password_recovery_phone_validation));
                startActivityForResult(phoneValidationIntent, Base.getClass16BitHashCode(FillPhoneActivity.class));
            } else {
                mSnackFactory.makeError(R.string.error_wrong_response, 0).show();
            }
        }

        if (requestCode == Base.getClass16BitHashCode(FillPhoneActivity.class) && resultCode == Activity.RESULT_OK) {
            // The id from the recovery step must still be set, but the id and secret passed on are
            // taken from the verification result.
            if (mIdUser > 0) {
                Intent changePassIntent = new Intent(getActivity(), PasswordChangeActivity.class);
                changePassIntent.putExtra(PasswordChangeActivity.KEY_IDUSER, intent.getIntExtra(FillPhoneActivity.KEY_ID_USER, 0));
                changePassIntent.putExtra(PasswordChangeActivity.KEY_SECRET, intent.getStringExtra(FillPhoneActivity.KEY_HASH_USER));
                startActivityForResult(changePassIntent, Base.getClass16BitHashCode(PasswordChangeActivity.class));
            } else {
                mSnackFactory.makeError(R.string.error_wrong_response, 0).show();
            }
        }

        if (requestCode == Base.getClass16BitHashCode(PasswordChangeActivity.class) && resultCode == Activity.RESULT_OK) {
            mPassword = intent.getStringExtra(PasswordChangeActivity.KEY_PASSWORD);
            // The automatic login needs both the email from recovery and the new password.
            if (mEmail != null && mPassword != null) {
                mEditUsername.setText(mEmail);
                mEditPassword.setText(mPassword);
                // The result comes before the activity resumes, whose access check would send a
                // login in progress to the splash screen.
                wait(ActivityTracker.State.RESUMED).subscribe(state -> login());
            }
        }

        // The base class still gets every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    protected void login() {
        // Logging in always goes through validation; the real login starts only in
        // onValidationSucceeded.
        mValidator.validate(false);
    }

    private void loginWithFacebook() {
        // Both the Graph user and the response are needed; otherwise the Facebook session is
        // closed so that no half-finished Facebook state is left open.
        boolean enableButtons = (mGraphUser != null && mResponse != null);
        if (enableButtons) {
            // The flag and the callback are set before fbLogin, so the status callbacks that
            // follow see them.
            mPendingFbLogin = true;
            mSession.addCallback(this);
            mSession.fbLogin(mGraphUser, mResponse);
            showLoader();
        } else {
            Session.getActiveSession().close();
        }
    }

    @Override
    public void onClick(View view) {
        int res = view.getId();

        switch (res) {
            case R.id.login_dialog_btn_login:
                login();
                break;
        }
    }

    /**
     * Receives the reply to the me request sent in onSessionStateChange; an empty reply shows an
     * error and leaves the Facebook session as it is.
     */
    Request.GraphUserCallback mFbLoginCallback = new Request.GraphUserCallback() {
        @Override
        public void onCompleted(GraphUser user, Response response) {
            if (user != null && response != null) {
                mGraphUser = user;
                mResponse = response;
                loginWithFacebook();
            } else {
                mSnackFactory.makeError(R.string.error_empty_response, 0).show();
            }
        }
    };

    @Override
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {

            // Example: the parameter becomes fields=id,email,name,first_name,…,verified, with all
            // twelve names in list order.
            Bundle params = BundleUtils.create().put("fields", Stream.of(FIELDS).collect(Collectors.joining(","))).get();

            Request request = Request.newMeRequest(session, mFbLoginCallback);
            request.setParameters(params);
            request.executeAsync();
        } else if (state.isClosed()) {
            if (exception != null) {
                mSnackFactory.makeError(getResources().getString(R.string.login_failed) + ": " + exception.getMessage(), 0).show();
            }
            OtoSession.getInstance().logout(null);
        }
    }

    @Override
    public void onStatusChange(OtoSession session, OtoSessionState state, OtoSessionException exception) {
        switch (state) {
            // The opening states record which login path is running, and the failure case reads
            // this.
            case OPENING_LOGGING:
                mPendingFbLogin = false;
                break;
            case OPENING_LOGGING_FB:
                mPendingFbLogin = true;
                break;

            case OPENED_LOGIN_FAILED:
                // The callback is removed on each final outcome so this fragment gets no later
                // session events. The isAdded check stops UI work after the fragment is detached.
                session.removeCallback(this);
                hideLoader();

                if (!isAdded()) return;

                mSnackFactory.makeError(((exception != null) ? exception.getMessage() : getResources().getString(R.string.login_failed)), 0).show();
                if (mPendingFbLogin) {
                    mPendingFbLogin = false;
                    Session.getActiveSession().close();
                }
                break;
            case OPENED_LOGGED:
            case OPENED_LOGGED_FB:
                session.removeCallback(this);
                hideLoader();
                if (!isAdded()) return;

                // A redirect intent takes priority over a redirect class; with neither, the
                // activity just returns its result.
                if (mRedirectIntent != null) {
                    startActivity(mRedirectIntent);
                } else if (mRedirectClazz != null) {
                    startActivity(new Intent(super.getActivity(), mRedirectClazz));
                }

                // KEY_RESULT 1 marks a successful login, both for the activity's caller and for
                // any target fragment.
                Intent result = new Intent();
                result.putExtra(KEY_RESULT, 1);
                getActivity().setResult(Activity.RESULT_OK, result);
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                }

                getActivity().finish();
        }
    }

    protected void showLoader() {
        if (mLoader != null && isAdded()) {
            // Posted with runOnUiThread so the method may be called from a status callback on any
            // thread.
            getActivity().runOnUiThread(() -> {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mLoader.startAnimation(animation);
                mLoader.setVisibility(View.VISIBLE);
            });
        }
    }

    protected void hideLoader() {
        if (mLoader != null && isAdded()) {
            getActivity().runOnUiThread(() -> {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                mLoader.startAnimation(animation);
                mLoader.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returns false so the editor's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            login();
        }
        return false;
    }

    private void setBackgroundDrawable(TextView view, Icon icon) {
        view.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(getActivity(), icon).colorRes(R.color.text_regular).sizeDp(25), null, null, null);
        // The icon sits left of the text, 25 dp in size, with 5 dp of padding converted to pixels
        // by DisplayHelper.
        view.setCompoundDrawablePadding(DisplayHelper.dip(5));
    }

    @Override
    public void onValidationSucceeded() {
        final String login = mEditUsername.getText().toString();
        final String password = mEditPassword.getText().toString();

        // The login is saved as typed, before the server answers, so a failed login is still
        // prefilled next time.
        mPref.save(PREF_KEY_LOGIN, login);
        // Only the login is remembered: null removes a password stored in plain text before.
        mPref.save(PREF_KEY_PASSWORD, null);

        // The callback is registered before login starts, so no status change from the session is
        // missed.
        mSession.addCallback(this);
        mSession.login(login, password, true);
        showLoader();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Shows at most one error per field, even when a field breaks both the length and the
        // required rule.
        ValidationUtils.showErrorsOnePerField(errors);
    }
}
