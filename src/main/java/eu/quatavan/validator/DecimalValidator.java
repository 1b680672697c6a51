/*
 * Accepts a string as valid only when Double.parseDouble can parse it. The error text is looked up
 * from a string resource through the inherited context.
 */
package eu.quatavan.validator;

import android.content.Context;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.common.libs.validator.ValidatorException;

import eu.quatavan.R;

public class DecimalValidator extends AbstractValidator {
	private int mMessage = R.string.validator_decimal;

	public DecimalValidator(Context context) {
		super(context);
	}

	@Override
	public boolean isValid(String value) throws ValidatorException {
		boolean valid = false;

		try {
			// Only the success of the parse matters and the number is discarded; a
			// NumberFormatException leaves valid false.
			Double.parseDouble(value);
			valid = true;
		} catch (NumberFormatException ignore) {}

		return valid;
	}

	@Override
	public String getMessage() {
		return mContext.getString(mMessage);
	}
}
