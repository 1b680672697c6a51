package eu.quatavan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.base.BaseAppCompatActivity;
import eu.quatavan.model.account.PhoneFillFragment;
import eu.quatavan.model.account.PhoneVerifyFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.profile.ProfileApi;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.Validate;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows a fragment asking for the phone number and its prefix, then shows a fragment
 * enabling the user to verify it.
 */
public class FillPhoneActivity extends BaseAppCompatActivity implements
        PhoneFillFragment.OnPhoneListener, PhoneVerifyFragment.OnVerifyListener {

	/**
	 * Keys carry the class name as a prefix so they do not clash with other extras.
	 */
	public static final String KEY_ID_USER = FillPhoneActivity.class.getCanonicalName() + ".KEY_ID_USER";
	public static final String KEY_HASH_USER = FillPhoneActivity.class.getCanonicalName() + ".KEY_HASH_USER";
	public static final String KEY_MODE = FillPhoneActivity.class.getCanonicalName() + ".KEY_MODE";
	public static final String KEY_VERIFY_INFO_MESSAGE = FillPhoneActivity.class.getCanonicalName() + ".KEY_VERIFY_INFO_MESSAGE";
	@BindView(R.id.loader)
	FrameLayout mLoader;
	private int mIdUser;
	private String mHashUser;
	private BundleUtils mBundleUtils;
	private Mode mMode;
	/**
	 * Mode to be executed in the view, rather than doing assumptions
	 */
	public enum Mode {
		/**
		 * First, fill then verify a phone
		 */
		FILL_AND_VERIFY,
		/**
		 * Verify a phone, when it is filled
		 */
		ONLY_VERIFY
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.common__toolbar__activity);
		ButterKnife.bind(this);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();
		mBundleUtils = BundleUtils.with(this);
		// Falls back to the stored user's id when the extra is absent. A zero id fails the check
		// below.
		mIdUser = mBundleUtils.get(KEY_ID_USER, OtoPreferences.getInstance().getUser().idUser);
		// Stays null when not passed and is sent that way in the profile credentials.
		mHashUser = mBundleUtils.get(KEY_HASH_USER, null);
		// Without an explicit mode only verification is attempted, if the phone is already filled.
		mMode = mBundleUtils.get(KEY_MODE, Mode.ONLY_VERIFY);
		Validate.notZero(mIdUser, "mIdUser");
		Validate.notNull(mMode, "mMode");
		// The first step shown depends on which fields the API reports as missing.
		UserApi.getMissingFields(mIdUser, new RestCallback<UserApi.MissingFieldsResponse>() {

			@Override
			public void failure(RestError error, RetrofitError retrofitError) {

				error.show();
			}

			@Override
			public void success(UserApi.MissingFieldsResponse missingFieldsResponse, Response response) {

				// True when neither prePhone nor phone is listed as missing.
				boolean isPhoneUnfilled =
				        !missingFieldsResponse.missingFields.contains("prePhone") && !missingFieldsResponse.missingFields.contains("phone");

				// Verification comes first only in ONLY_VERIFY mode with that condition. Otherwise
				// the fill step opens, prefilled from the stored user.
				if (isPhoneUnfilled && mMode == Mode.ONLY_VERIFY)
					verify();
				else {

					OtoPreferences.User user = OtoPreferences.getInstance().getUser();
					fillAndVerify(user.prePhone, user.phone);
				}
			}
		});

		// the title follows the current step: the verification step is in the back stack
		getSupportFragmentManager().addOnBackStackChangedListener(() -> {

			if (getSupportFragmentManager().getBackStackEntryCount() > 0)
				setTitle(R.string.verify_phone_activity_title);
			else
				setTitle(R.string.get_phone_activity_title);
		});
	}

	private void fillAndVerify(String prePhone, String phone) {
		// this fragment is not in backstack
		Fragment fragment = new PhoneFillFragment();
		// fill the fragment with args if not empty
		boolean isNullArgs = (TextUtils.isEmpty(prePhone) || TextUtils.isEmpty(phone));
		if (!isNullArgs) {

			Bundle args = new Bundle();
			args.putString(PhoneFillFragment.KEY_PRE_PHONE, prePhone);
			args.putString(PhoneFillFragment.KEY_PHONE, phone);
			fragment.setArguments(args);
		}
		// replace top
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content, fragment);
		// While finishing or once the state is saved, commitAllowingStateLoss is used so the
		// commit does not throw.
		if (!isFinishing() && !getSupportFragmentManager().isStateSaved())
			fragmentTransaction.commit();
		else
			fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Shown without the back stack, so back leaves the activity instead of returning to a fill
	 * step.
	 */
	private void verify() {
		// next fragment - verification of the phone. Arguments can be in the bundle
		Fragment fragment = new PhoneVerifyFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_ID_USER, mIdUser);
		// add optional message after verification
		if (mBundleUtils.containsKey(KEY_VERIFY_INFO_MESSAGE, String.class))
			args.putString(KEY_VERIFY_INFO_MESSAGE, mBundleUtils.get(KEY_VERIFY_INFO_MESSAGE, ""));
		fragment.setArguments(args);
		// replace top
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content, fragment);
		if (!isFinishing() && !getSupportFragmentManager().isStateSaved())
			fragmentTransaction.commit();
		else
			fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Submits the filled phone to the API, then shows the verification step. If submitting fails,
	 * the error is shown and the verification step is not.
	 *
	 * @param prePhone pre prefix of a phone
	 * @param phone main phone
	 */
	@Override
	public void onPhoneFilled(String prePhone, String phone, boolean showPromoInfo) {

		// show intermediate result, submit phone to the API
		ProfileApi.Builder.UpdateProfile updateProfile =
		        new ProfileApi.Builder.UpdateProfile().setCredentials(mIdUser, mHashUser).setPhone(prePhone, phone, false);

		// The loader stays up until the API answers and is hidden on both the failure and the
		// success path.
		mLoader.setVisibility(View.VISIBLE);
		updateProfile.execute(new RestCallback<BooleanResponse>() {

			@Override
			public void failure(RestError error, RetrofitError retrofitError) {

				mLoader.setVisibility(View.GONE);
				error.show();
			}

			@Override
			public void success(BooleanResponse response, Response ignored) {

				// Wrapped as a listener so the same next step runs either after the session flush
				// or directly. The completed flag is not checked.
				OtoSession.OnActionCompleteListener listener = (completed) -> {

					// phone has been saved in API, proceed
					mLoader.setVisibility(View.GONE); // first - remove loader!

					// next fragment - verification of the phone, args can be in the bundle
					Fragment fragment = new PhoneVerifyFragment();
					Bundle args = new Bundle();
					args.putInt(KEY_ID_USER, mIdUser);
					// add optional message after verification
					if (mBundleUtils.containsKey(KEY_VERIFY_INFO_MESSAGE, String.class))
						args.putString(KEY_VERIFY_INFO_MESSAGE, mBundleUtils.get(KEY_VERIFY_INFO_MESSAGE, ""));
					fragment.setArguments(args);

					// replace via transaction, add to backstack
					getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_left_in_slow,
					        R.anim.push_left_out_slow).addToBackStack("PhoneVerifyFragment").replace(R.id.content, fragment)
					        .commitAllowingStateLoss();
				};

				// For a logged-in session the next step waits for the flush to complete.
				if (OtoSession.getInstance().isLogged())
					OtoSession.getInstance().flush(listener);
				else
					listener.onActionComplete(true);
			}
		});
	}

	/**
	 * When phone is verified - just set the intent and finish the activity
	 */
	@Override
	public void onPhoneVerified(int idUser, String hashUser) {

		// The caller gets the id and hash back under the same keys it uses to pass them in.
		Intent intent = new Intent();
		intent.putExtra(KEY_ID_USER, idUser);
		intent.putExtra(KEY_HASH_USER, hashUser);
		setResult(RESULT_OK, intent);
		finish();
	}
}
