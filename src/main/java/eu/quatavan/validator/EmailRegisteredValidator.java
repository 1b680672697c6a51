/*
 * Asks the remote profile API whether an email address is registered and returns the server's
 * boolean as the validation result. The trimmed address is turned into a ProfileUrl, signed with
 * addOAuth and fetched as a BooleanActionResponse by a new OtoJsonApiClient. Exceptions raised by
 * the request are logged and count as invalid.
 */
package eu.quatavan.validator;

import android.content.Context;
import android.util.Log;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.common.libs.validator.ValidatorException;

import eu.quatavan.R;
import eu.quatavan.api.OtoJsonApiClient;
import eu.quatavan.api.common.BooleanActionResponse;
import eu.quatavan.model.profile.ProfileUrl;

import java.io.IOException;

public class EmailRegisteredValidator extends AbstractValidator {
	private static final String TAG = EmailRegisteredValidator.class.getCanonicalName();

	private int mErrorMessage = R.string.profile_user_email_registered;

	public EmailRegisteredValidator(Context context) {
		super(context);
	}

	@Override
	public boolean isValid(String value) throws ValidatorException {
		ProfileUrl url = ProfileUrl.forIsEmailRegistered(value.trim());

		try {
			OtoJsonApiClient client = new OtoJsonApiClient();
			BooleanActionResponse result = client.executeGet(url.addOAuth(), BooleanActionResponse.class);
			return result.result;
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}

		// Reached only after an exception was logged, so a failed request rejects the value.
		return false;
	}

	@Override
	public String getMessage() {
		return mContext.getString(mErrorMessage);
	}
}
