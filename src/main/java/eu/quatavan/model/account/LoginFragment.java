/*
 * Shows the login form, branded for a carnet when one is passed in the arguments. onViewCreated
 * sets the endpoint's carnet reference from that carnet, or to null when there is none. It shows
 * the Facebook button and separator only without a carnet, and the carnet logo and title only with
 * one. A register click opens RegisterFragment with the same carnet, and a forgot-password click
 * opens the recovery dialog. Every click is then passed on to the base class.
 */
package eu.quatavan.model.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.widget.LoginButton;
import com.squareup.picasso.Picasso;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.widget.OtoButton;

public class LoginFragment extends BaseLoginFragment implements View.OnClickListener {
    /**
     * The key is prefixed with the canonical class name to keep it unique; LoginExternFragment
     * reads the carnet under the same key.
     */
    public static final String KEY_CARNET = LoginFragment.class.getCanonicalName() + ".KEY_CARNET";
    private static final String TAG = LoginFragment.class.getName();

    @BindView(R.id.login_dialog_carnet_container) LinearLayout mCarnetContainer;
    @BindView(R.id.login_dialog_carnet_logo) ImageView mCarnetLogo;
    @BindView(R.id.login_dialog_carnet_title) TextView mCarnetTitle;
    @BindView(R.id.login_dialog_forgot_password) TextView mBtnForgotPassword;
    @BindView(R.id.login_dialog_btn_facebook) LoginButton mBtnFacebook;
    @BindView(R.id.login_dialog_or_separator) TextView mOrSeparator;
    @BindView(R.id.login_dialog_btn_register) TextView mBtnRegister;
    @BindView(R.id.login_dialog_btn_login) OtoButton mBtnLogin;

    private Carnet mCarnet;

    @Override
    protected boolean isFacebookEnabled() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.login__fragment, container, false);

        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCarnet = (Carnet) args.getSerializable(KEY_CARNET);
        }

        // Called in both cases, so without a carnet the reference is set to null rather than left
        // unchanged.
        ServiceFactory.getEndpoint().setCarnetReference(mCarnet != null ? mCarnet.ref : null);

        mBtnRegister.setOnClickListener(this);
        mBtnForgotPassword.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);

        // Shown only when there is no carnet and isFacebookEnabled returns true, which it always
        // does here; the separator below follows the same rule.
        mBtnFacebook.setVisibility(mCarnet == null && isFacebookEnabled() ? View.VISIBLE : View.GONE);
        mOrSeparator.setVisibility(mCarnet == null && isFacebookEnabled() ? View.VISIBLE : View.GONE);

        mCarnetContainer.setVisibility(mCarnet != null ? View.VISIBLE : View.GONE);

        if (mCarnet != null) {
            // The logo path is resolved against the endpoint's base URL before Picasso loads it.
            Picasso.with(getActivity())
                    .load(ServiceFactory.getEndpoint().getBaseUrl(mCarnet.logoUrl))
                    .into(mCarnetLogo);

            mCarnetTitle.setText(getString(R.string.login_carnet_title, mCarnet.name));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_dialog_btn_register) {

            Bundle args = new Bundle();
            // The carnet is passed on even when it is null, so registration keeps the same mode.
            args.putSerializable(RegisterFragment.KEY_CARNET, mCarnet);
            Fragment frag = new RegisterFragment();
            frag.setArguments(args);

            // Replaces the activity content and adds the change to the back stack, both under the
            // class name, so back returns to this form with the reverse animations.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.push_left_in_slow, R.anim.push_left_out_slow,
                            R.anim.push_right_in_slow, R.anim.push_right_out_slow)
                    .replace(android.R.id.content, frag, frag.getClass().getName())
                    .addToBackStack(frag.getClass().getName())
                    .commit();
        } else if (v.getId() == R.id.login_dialog_forgot_password) {
            PasswordRecoveryDialog dialog = new PasswordRecoveryDialog();
            // The request code is a 16-bit hash of the dialog class, which fits the 16-bit limit
            // that support fragments place on request codes.
            dialog.setTargetFragment(this, Base.getClass16BitHashCode(PasswordRecoveryDialog.class));
            dialog.show(getFragmentManager(), "password_recovery");
        }

        // Runs for every click, including the login button, after any local handling above.
        super.onClick(v);
    }
}
