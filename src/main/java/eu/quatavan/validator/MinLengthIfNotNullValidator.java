/*
 * Makes the inherited minimum-length check optional: a null or empty string passes, and any other
 * string is checked by MinLengthValidator.
 */
package eu.quatavan.validator;

import android.content.Context;

import com.evtenex.android.common.libs.validator.validator.MinLengthValidator;

public class MinLengthIfNotNullValidator extends MinLengthValidator {

	public MinLengthIfNotNullValidator(Context baseContext, int minLength) {
		super(baseContext, minLength);
	}

	public MinLengthIfNotNullValidator(Context baseContext, int minLength, int message) {
		super(baseContext, minLength, message);
	}

	@Override
	public boolean isValid(String value) {
		// A length of zero or less can only mean "", which returns true without checking the
		// minimum.
		if (value == null || value.length() <= 0) {
			return true;
		} else {
			return super.isValid(value);
		}
	}
}
