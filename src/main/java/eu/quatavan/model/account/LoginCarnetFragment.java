/*
 * Login screen for one carnet, built on BaseLoginFragment. It shows the carnet's logo and title
 * from the Carnet passed in the arguments. Forgot password starts a chain: PasswordRecoveryDialog,
 * then VerifyPhoneActivity, then PasswordChangeActivity, each started from the result of the step
 * before. mIdUser and mEmail carry values between steps, and the final step fills in the login
 * fields and logs in. Request codes are the 16-bit class hashes from Base.getClass16BitHashCode.
 */
package eu.quatavan.model.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.internal.Validate;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import eu.quatavan.PasswordChangeActivity;
import eu.quatavan.R;
import eu.quatavan.VerifyPhoneActivity;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;
import eu.quatavan.base.IocApplication;

public class LoginCarnetFragment extends BaseLoginFragment implements
		View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = LoginCarnetFragment.class
			.getCanonicalName();

	/**
	 * The caller must put a Serializable AuthLogin.Carnet under this key in the fragment
	 * arguments.
	 */
	public static final String BUNDLE_KEY_CARNET = "eu.quatavan.LoginFragment.BUNDLE_KEY_CARNET";

	private ImageView mCarnetLogo;
	private TextView mTitle;
	private AuthLogin.Carnet mCarnet;

	private int mIdUser;

	private String mEmail;
	private String mPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class runs its own setup first, but the view it returns is not used; this
		// layout is inflated instead.
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.login_carnet__fragment, container,
				false);

		mCarnetLogo = (ImageView) view
				.findViewById(R.id.login_dialog_carnet_logo);
		mTitle = (TextView) view.findViewById(R.id.login_dialog_carnet_title);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			this.mCarnet = (AuthLogin.Carnet) args.getSerializable(BUNDLE_KEY_CARNET);
		}

		// Throws when the arguments lack a carnet, before mCarnet is dereferenced below.
		Validate.notNull(mCarnet, "You must pass carnet");

		UrlImageViewHelper.setUrlDrawable(mCarnetLogo,
				OtoApiUrl.getBaseUrl(mCarnet.logoUrl));

		mTitle.setText(getString(R.string.login_carnet_title, mCarnet.name));

		view.findViewById(R.id.login_dialog_carnet_forgot_password)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_dialog_carnet_forgot_password:
			PasswordRecoveryDialog dialog = new PasswordRecoveryDialog();
			dialog.setTargetFragment(this,
					Base.getClass16BitHashCode(PasswordRecoveryDialog.class));
			dialog.show(getFragmentManager(), "password_recovery");
			break;
		}
		// Runs for every click, so the base class still handles its own buttons.
		super.onClick(v);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Base.getClass16BitHashCode(PasswordRecoveryDialog.class)
				&& resultCode == Activity.RESULT_OK) {
			// A missing id extra gives 0, which fails the check below.
			mIdUser = data.getIntExtra(PasswordRecoveryDialog.KEY_IDUSER, 0);
			mEmail = data.getStringExtra(PasswordRecoveryDialog.KEY_EMAIL);

			// Only a positive id moves on to phone verification; otherwise an error toast ends the
			// chain.
			if (mIdUser > 0) {
				// validate phone
				Intent intent = new Intent(getActivity(),
						VerifyPhoneActivity.class);
				intent.putExtra(VerifyPhoneActivity.KEY_IDUSER, mIdUser);
				intent.putExtra(VerifyPhoneActivity.KEY_INFO_MESSAGE,
						getString(R.string.password_recovery_phone_validation));
				startActivityForResult(intent,
						Base.getClass16BitHashCode(VerifyPhoneActivity.class));
			} else {
				IocApplication.showToast(R.string.error_wrong_response);
			}
		}

		if (requestCode == Base.getClass16BitHashCode(VerifyPhoneActivity.class)
				&& resultCode == Activity.RESULT_OK) {
			// Uses the id saved from the recovery step, since the verification result is not read
			// for it.
			if (mIdUser > 0) {
				// change password
				Intent intent = new Intent(getActivity(),
						PasswordChangeActivity.class);
				intent.putExtra(PasswordChangeActivity.KEY_IDUSER, mIdUser);
				startActivityForResult(
						intent,
						Base.getClass16BitHashCode(PasswordChangeActivity.class));
			} else {
				IocApplication.showToast(R.string.error_wrong_response);
			}
		}

		if (requestCode == Base.getClass16BitHashCode(PasswordChangeActivity.class)
				&& resultCode == Activity.RESULT_OK) {
			// Login runs only when both the new password and the email remembered from recovery
			// are present.
			mPassword = data.getStringExtra(PasswordChangeActivity.KEY_PASSWORD);

			if (mEmail != null && mPassword != null) {
				mEditUsername.setText(mEmail);
				mEditPassword.setText(mPassword);
				login();
			}
		}
		// Results with other request codes, or ones that were not OK, go on to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
