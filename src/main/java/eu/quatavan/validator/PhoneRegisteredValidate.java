/*
 * Validates a phone number that is split across a prefix view and a number view by asking the
 * profile API whether it is registered. isValid ignores its argument. It reads both views, strips
 * non-digits, builds the URL with ProfileUrl.forIsPhoneRegistered, signs it and returns the
 * server's boolean; request exceptions are logged and count as invalid. The error text resolves
 * through the phone view's context, and that view is reported as the source.
 */
package eu.quatavan.validator;

import android.util.Log;
import android.widget.TextView;

import com.evtenex.android.common.libs.validator.AbstractValidate;
import com.evtenex.android.common.libs.validator.AbstractValidator;

import eu.quatavan.R;
import eu.quatavan.api.OtoJsonApiClient;
import eu.quatavan.api.common.BooleanActionResponse;
import eu.quatavan.model.profile.ProfileUrl;

import java.io.IOException;

public class PhoneRegisteredValidate extends AbstractValidate {
	private static final String TAG = PhoneRegisteredValidate.class.getCanonicalName();

	private int mErrorMessage = R.string.profile_user_phone_registered;
	private TextView mPhone;
	private TextView mPrePhone;

	public PhoneRegisteredValidate(TextView prePhone, TextView phone) {
		mPhone = phone;
		mPrePhone = prePhone;
	}

	@Override
	public boolean isValid(String value) {
		// Everything but the digits 0–9 is removed, so "+48" becomes "48" and "123-456 789"
		// becomes "123456789".
		String prePhone = mPrePhone.getText().toString().trim().replaceAll("[^0-9]", "");
		String phone = mPhone.getText().toString().trim().replaceAll("[^0-9]", "");

		ProfileUrl url = ProfileUrl.forIsPhoneRegistered(prePhone, phone);

		try {
			OtoJsonApiClient client = new OtoJsonApiClient();
			BooleanActionResponse result = client.executeGet(url.addOAuth(), BooleanActionResponse.class);
			return result.result;
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}

		return false;
	}

	@Override
	public void addValidator(AbstractValidator v) {
        // This check stands alone, so attaching further validators fails with IllegalAccessError.
        throw new IllegalAccessError("Could not add validator here");
	}

	@Override
	public String getMessages() {
		return mPhone.getContext().getString(mErrorMessage);
	}

	@Override
	public TextView getSource() {
		return mPhone;
	}

}
