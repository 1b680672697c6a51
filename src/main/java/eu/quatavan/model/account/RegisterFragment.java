/*
 * Shows the sign-up form and drives the account-creation flow. Saripaar checks the name, surname,
 * e-mail, password and terms box using the annotation rules on their fields. On success, register
 * sends the trimmed values to AuthApi.register and branches on the returned status: log in at
 * once, open phone verification, or show a confirmation dialog that leaves the screen. An optional
 * Carnet argument sets the endpoint's carnet reference, shows the carnet's logo and title, and
 * fetches its allowed e-mail domains for a hint. The field values are stored in mEmail and
 * mPassword before the form is cleared, so the later session login after phone verification can
 * still use them.
 */
package eu.quatavan.model.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Order;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.squareup.picasso.Picasso;

import eu.quatavan.FillPhoneActivity;
import eu.quatavan.R;
import eu.quatavan.base.ActivityTracker;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.rule.EmailUnique;
import eu.quatavan.lib.rule.MaxLength;
import eu.quatavan.lib.rule.MinLength;
import eu.quatavan.lib.rule.NotEmpty;
import eu.quatavan.lib.rule.Pattern;
import eu.quatavan.lib.rule.ValidationUtils;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.session.OtoSessionException;
import eu.quatavan.model.session.OtoSessionState;
import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.carnet.CarnetApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Utility;
import eu.quatavan.widget.OtoButton;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterFragment extends BaseFragment implements
        View.OnClickListener,
        OtoSession.StatusCallback,
        Validator.ValidationListener {

    private static final String TAG = RegisterFragment.class.getCanonicalName();

    /**
     * Arguments key under which a Serializable Carnet is passed in; onViewCreated reads it.
     */
    public static final String KEY_CARNET = RegisterFragment.class.getCanonicalName() + ".KEY_CARNET";

    @BindView(R.id.register_loader)
    FrameLayout mLoader;

    /**
     * Sequence numbers order this field's rules. The pattern needs a letter at both ends, with
     * only letters, spaces or hyphens between: "Anne-Marie" passes, while "Jo-" fails because its
     * last character is a hyphen.
     */
    @BindView(R.id.register_edit_name)
    @Order(1)
    @NotEmpty(sequence = 1)
    @MinLength(sequence = 2, value = 2)
    @MaxLength(sequence = 3, value = 64)
    @Pattern(regex = "^\\p{L}[\\p{L} \\-]*\\p{L}$", sequence = 4)
            EditText mTxtName;

    /**
     * Uses the same rules as the first name, checked second because of its Order value.
     */
    @BindView(R.id.register_edit_surname)
    @Order(2)
    @NotEmpty(sequence = 1)
    @MinLength(sequence = 2, value = 2)
    @MaxLength(sequence = 3, value = 64)
    @Pattern(regex = "^\\p{L}[\\p{L} \\-]*\\p{L}$", sequence = 4)
            EditText mTxtSurname;

    /**
     * The custom uniqueness rule has the highest sequence number, so it comes after the length and
     * format rules on this field.
     */
    @BindView(R.id.register_edit_email)
    @Order(3)
    @NotEmpty(sequence = 1)
    @MinLength(sequence = 2, value = 6)
    @MaxLength(sequence = 3, value = 64)
    @Email(messageResId = R.string.validator_email, sequence = 4)
    @EmailUnique(sequence = 5)
            EditText mTxtEmail;
    /**
     * Filled only when a registration response arrives, from the trimmed field text. It is reused
     * for the dialog text and for the session login after phone verification, once clearForm has
     * emptied the field.
     */
    private String mEmail;

    @BindView(R.id.register_edit_password)
    @Order(4)
    @NotEmpty(sequence = 1)
    @MinLength(value = 8, sequence = 2, messageResId = R.string.validator_min_length_password)
    @MaxLength(sequence = 3, value = 32)
    @Password(messageResId = R.string.validator_password, min = 8, sequence = 4)
            EditText mTxtPassword;

    /**
     * Stored together with mEmail for the same deferred login.
     */
    private String mPassword;

    /**
     * The form can't pass validation until this box is ticked. Its text also carries the terms and
     * privacy links.
     */
    @BindView(R.id.register_chk_terms)
    @Order(5)
    @Checked(messageResId = R.string.validator_required)
            CheckBox mChkTerms;

    @BindView(R.id.register_btn_submit)
    OtoButton mBtnSubmit;


    @BindView(R.id.register_edit_email_hint)
    TextView mTxtEmailHint;

    @BindView(R.id.coordinator)
    CoordinatorLayout mCoordinatorLayout;
    /**
     * Built in onViewCreated. The supplier lambda returns the bound coordinator each time it is
     * asked.
     */
    private SnackbarFactory mSnackbarFactory;


    /**
     * Created in onActivityCreated. The submit button and the password Done action call validate
     * on it.
     */
    private Validator mValidator;


    /**
     * Null when no carnet argument was given, which hides the carnet block and skips the domain
     * lookup.
     */
    private Carnet mCarnet;
    @BindView(R.id.register_carnet_container)
    LinearLayout mCarnetContainer;
    @BindView(R.id.register_carnet_title)
    TextView mCarnetTitle;
    @BindView(R.id.register_carnet_logo)
    ImageView mCarnetLogo;

    // Fragment lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(
                R.layout.register__fragment,
                container,
                false);

        // Fills every @BindView field from this layout. The code below depends on those fields
        // being set.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSnackbarFactory = new SnackbarFactory(() -> mCoordinatorLayout);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mCarnet = (Carnet) arguments.getSerializable(KEY_CARNET);
        }

        // Runs on every view creation and passes null when there is no carnet, so the endpoint's
        // carnet reference always matches this form's argument.
        ServiceFactory.getEndpoint().setCarnetReference(null != mCarnet ? mCarnet.ref : null);

        setBackgroundDrawable(mTxtName, FontAwesomeIcons.fa_user);
        setBackgroundDrawable(mTxtSurname, FontAwesomeIcons.fa_user);
        setBackgroundDrawable(mTxtEmail, FontAwesomeIcons.fa_at);
        setBackgroundDrawable(mTxtPassword, FontAwesomeIcons.fa_unlock_alt);

        // Spans are set on the "[terms]" and "[privacyPolicy]" placeholders first; replaceEach
        // then swaps the placeholders for the localized link words.
        SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.register_terms_and_policy_acceptance_info));
        sb.setSpan(
                "[terms]",
                new ForegroundColorSpan(Color.BLUE),
                new UnderlineSpan(),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Opens the terms URL in whatever app handles ACTION_VIEW.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_terms)));
                        startActivity(i);
                    }
                });
        sb.setSpan(
                "[privacyPolicy]",
                new ForegroundColorSpan(Color.BLUE),
                new UnderlineSpan(),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_privacy_policy)));
                        startActivity(i);
                    }
                });
        sb.replaceEach(
                new CharSequence[]{"[terms]", "[privacyPolicy]"},
                new CharSequence[]{getString(R.string.register_terms), getString(R.string.register_privacy_policy)}
        );
        mChkTerms.setText(sb);
        // Without LinkMovementMethod, taps on the ClickableSpans in the checkbox text would not be
        // delivered. The transparent highlight removes the colored box drawn on a tapped link.
        mChkTerms.setMovementMethod(LinkMovementMethod.getInstance());
        mChkTerms.setHighlightColor(Color.TRANSPARENT);

        mBtnSubmit.setOnClickListener(this);

        // Pressing Done on the password field runs the same validation as the submit button.
        // Returning false leaves the action unconsumed, so the default Done handling still runs.
        mTxtPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mValidator.validate(true);
            }
            return false;
        });


        mCarnetContainer.setVisibility(null != mCarnet ? View.VISIBLE : View.GONE);
        if (null != mCarnet) {
            // The logo path is resolved against the endpoint's base URL before Picasso loads it
            // into the image view.
            Picasso.with(getActivity()).load(ServiceFactory.getEndpoint().getBaseUrl(mCarnet.logoUrl)).into(mCarnetLogo);
            mCarnetTitle.setText(getString(R.string.login_carnet_title, mCarnet.name));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onViewCreated. The validation results come back to this
        // fragment through onValidationSucceeded and onValidationFailed.
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);

        // Stays hidden unless the domain lookup returns at least one domain.
        mTxtEmailHint.setVisibility(View.GONE);

        if (null != mCarnet) {
            // Submit stays disabled until the domain lookup answers. Both callbacks turn it back
            // on, except success after the fragment has been detached.
            mBtnSubmit.setEnabled(false);
            CarnetApi.domains(new RestCallback<CarnetApi.DomainsResponse>() {
                @Override
                public void failure(RestError restError, RetrofitError error) {
                    restError.show();
                    mBtnSubmit.setEnabled(true);
                }

                @Override
                public void success(CarnetApi.DomainsResponse result, Response response) {
                    if (!isAdded()) {
                        return;
                    }

                    mBtnSubmit.setEnabled(true);
                    // Chooses the hint by domain count. More than three domains gives a link to
                    // the full list, two or three are listed inline, exactly one is named, and
                    // zero leaves the hint hidden. For example, keys "a.org" and "b.org" are
                    // imploded with ", @" and the result replaces "[domains]".
                    if (result.domains.size() > 3) {
                        SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.register_email_domains_info_many));
                        // The span key is the whole message text, so the entire hint becomes one
                        // link. "[name]" is replaced after the span is set.
                        sb.setSpan(
                                getString(R.string.register_email_domains_info_many),
                                new ForegroundColorSpan(Color.BLUE),
                                new UnderlineSpan(),
                                new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {

                                        // The domain-list URL template gets the carnet's ref in
                                        // place of "[ref]".
                                        String url = getString(R.string.link_carnet_domains_list).replace("[ref]", mCarnet.ref);
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(i);

                                    }
                                });
                        sb.replace("[name]", mCarnet.name);
                        mTxtEmailHint.setText(sb);
                        mTxtEmailHint.setMovementMethod(LinkMovementMethod.getInstance());
                        mTxtEmailHint.setHighlightColor(Color.TRANSPARENT);
                        mTxtEmailHint.setVisibility(View.VISIBLE);
                    } else if (result.domains.size() > 1) {
                        String[] domains = result.domains.keySet().toArray(new String[result.domains.size()]);
                        mTxtEmailHint.setText(getString(R.string.register_email_domains_info_multiple)
                                .replace("[domains]", eu.quatavan.base.Base.implode(", @", domains)));
                        mTxtEmailHint.setVisibility(View.VISIBLE);
                    } else if (result.domains.size() == 1) {
                        String domain = result.domains.entrySet().iterator().next().getKey();
                        mTxtEmailHint.setText(getString(R.string.register_email_domains_info_single).replace("[domain]", domain));
                        mTxtEmailHint.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // The request code is this class's 8-bit hash. onRequestPermissionsResult compares against
        // the same value to recognise the answer.
        if (!hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            requestPermissions(
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    eu.quatavan.base.Base.getClass8BitHashCode(RegisterFragment.class));
        } else {
            setEmailFromAccounts();
        }

    }

    // OnClickListener

    @Override
    public void onClick(View v) {
        // Only the submit button has this listener; it validates with the same call as the
        // keyboard's Done action.
        switch (v.getId()) {
            case R.id.register_btn_submit:
                mValidator.validate(true);
                break;
        }
    }

    /**
     * Shows the loader, disables submit, and sends the trimmed fields. Both callbacks hide the
     * loader and re-enable the button again.
     */
    private void register() {
        RestCallback<AuthLogin> cb = new RestCallback<AuthLogin>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                mLoader.setVisibility(View.GONE);
                mBtnSubmit.setEnabled(true);
                // Failure leaves the form contents in place so the user can correct them and
                // resubmit.
                mSnackbarFactory.makeError(restError.getMessage(), 0).show();
            }

            @Override
            public void success(AuthLogin data, Response response) {
                // The loader and button are reset before the isAdded check, so they are restored
                // even if the fragment has gone.
                mLoader.setVisibility(View.GONE);
                mBtnSubmit.setEnabled(true);
                if (!isAdded()) {
                    return;
                }

                // Read before any branch calls clearForm, which would otherwise leave these values
                // empty.
                mEmail = mTxtEmail.getText().toString().trim();
                mPassword = mTxtPassword.getText().toString().trim();

                switch (data.authStatus) {
                    case SUCCESS:
                        // The callback is registered before login so that the session's state
                        // changes reach onStatusChange. The loader is shown again until one of the
                        // two final states arrives.
                        OtoSession session = OtoSession.getInstance();
                        session.addCallback(RegisterFragment.this);
                        session.login(mEmail, mPassword, true);
                        mLoader.setVisibility(View.VISIBLE);
                        clearForm();
                        break;

                    case VERIFY_PHONE:
                        // Passes the new user's id and secret for verification only. The 16-bit
                        // class hash is the request code that onActivityResult matches.
                        Intent intent = new Intent(getActivity(), FillPhoneActivity.class);
                        intent.putExtra(FillPhoneActivity.KEY_ID_USER, data.user.idUser);
                        intent.putExtra(FillPhoneActivity.KEY_HASH_USER, data.user.secret);
                        intent.putExtra(FillPhoneActivity.KEY_MODE, FillPhoneActivity.Mode.ONLY_VERIFY);
                        intent.putExtra(FillPhoneActivity.KEY_VERIFY_INFO_MESSAGE, getString(R.string.verify_phone_info_message));
                        // clearForm runs after the intent is built. mEmail and mPassword keep the
                        // credentials for the login that follows a successful verification.
                        startActivityForResult(intent, Base.getClass16BitHashCode(FillPhoneActivity.class));
                        clearForm();
                        break;

                    case S_WAITING_FOR_APPROVAL:
                        clearForm();
                        // The dismiss listener fires both on OK and on any other dismissal, so
                        // closing the dialog always triggers the activity's back navigation.
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.registration_was_successful))
                                .setMessage(getString(R.string.register_waiting_for_approval_info).replace("[email]", mEmail))
                                .setPositiveButton(R.string._ok, (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setOnDismissListener(dialog -> getActivity().onBackPressed())
                                .show();
                        break;

                    case VERIFY_EMAIL:
                        clearForm();
                        // Follows the same dialog-then-back flow as the approval case, with the
                        // e-mail verification text.
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.registration_was_successful))
                                .setMessage(getString(R.string.register_email_verify_info).replace("[email]", mEmail))
                                .setPositiveButton(R.string._ok, (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .setOnDismissListener(dialog -> getActivity().onBackPressed())
                                .show();
                        break;
                }
            }
        };

        mLoader.setVisibility(View.VISIBLE);
        mBtnSubmit.setEnabled(false);
        AuthApi.register(
                mTxtName.getText().toString().trim(),
                mTxtSurname.getText().toString().trim(),
                mTxtEmail.getText().toString().trim(),
                mTxtPassword.getText().toString().trim(),
                cb);
    }

    /**
     * Empties all four inputs and unticks the terms box. It doesn't touch mEmail or mPassword.
     */
    private void clearForm() {
        mTxtName.setText("");
        mTxtSurname.setText("");
        mTxtEmail.setText("");
        mTxtPassword.setText("");
        mChkTerms.setChecked(false);

    }

    @Override
    public void onStatusChange(OtoSession session, OtoSessionState state, OtoSessionException e) {
        // Only the logged-in and login-failed states are handled, and each removes this callback
        // so later session changes stop reaching the fragment. Other states are ignored and leave
        // the loader showing.
        switch (state) {
            case OPENED_LOGGED:
                session.removeCallback(this);
                mLoader.setVisibility(View.GONE);
                if (isAdded()) {
                    Intent intent = new Intent(getContext(), Base.HOME_ACTIVITY);
                    Base.startActivity(getContext(), intent);
                }
                break;
            case OPENED_LOGIN_FAILED:
                session.removeCallback(this);
                mLoader.setVisibility(View.GONE);
                if (isAdded()) {
                    // Falls back to the generic login-failed text when the session gives no
                    // exception.
                    String message = e != null ? e.getMessage() : getResources().getString(R.string.login_failed);
                    mSnackbarFactory.makeError(message, 0).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful phone verification triggers a login with the credentials stored when
        // registration answered. Results with other codes or non-OK results only go to super.
        if (requestCode == Base.getClass16BitHashCode(FillPhoneActivity.class)) {
            if (resultCode == Activity.RESULT_OK) {
                OtoSession session = OtoSession.getInstance();
                session.addCallback(this);
                // After the activity resumes: its access check would send a login in progress to
                // the splash screen.
                wait(ActivityTracker.State.RESUMED).subscribe(state -> session.login(mEmail, mPassword, true));
                mLoader.setVisibility(View.VISIBLE);
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Puts a 25dp Font Awesome icon in the text_regular color at the left of the field, with 5dp
     * padding before the text.
     */
    private void setBackgroundDrawable(TextView textView, Icon icon) {
        Drawable drawable = new IconDrawable(getActivity(), icon)
                .colorRes(R.color.text_regular)
                .sizeDp(25);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        textView.setCompoundDrawablePadding(DisplayHelper.dip(5));
    }

    /**
     * Tag for the permission-result log line below.
     */
    private static final String TAG2 = RegisterFragment.class.getSimpleName();

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Log.d(TAG2, "onRequestPermissionsResult: " +
                "requestCode=" + requestCode + ", " +
                "permissions=" + eu.quatavan.util.Utility.implode(", ", permissions) + ", " +
                "grantResults=" + eu.quatavan.util.Utility.implode(", ", grantResults));
        // When the result is for another request code, it is passed to super. A denial leaves the
        // e-mail field untouched.
        if (requestCode == Base.getClass8BitHashCode(RegisterFragment.class)) {
            // An empty result array occurs when the request is interrupted, so it counts as not
            // granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setEmailFromAccounts();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Prefills the e-mail field; a Google account's address wins, otherwise the last matching one is kept.
    private void setEmailFromAccounts() {
        // The permission is checked again because this method is also called from the permission
        // result. For example, accounts A (other type), B (Google) and C, all matching the e-mail
        // pattern, leave B in the field.
        if (hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            Account[] accounts = AccountManager.get(getActivity()).getAccounts();
            for (Account account : accounts) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    mTxtEmail.setText(account.name);
                    if (account.type.equalsIgnoreCase("com.google")) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Runs once every annotated rule has passed.
        register();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Shows at most one error on each failing field.
        ValidationUtils.showErrorsOnePerField(errors);
    }
}
