/*
 * Rejects a value that is equal to a fixed text given at construction. The second constructor
 * chooses the message resource; otherwise a default string is used.
 */
package eu.quatavan.validator;

import android.content.Context;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.common.libs.validator.ValidatorException;

import eu.quatavan.R;

public class NotEqualValidator extends AbstractValidator {

	/**
	 * Default message id, replaced only by the three-argument constructor.
	 */
	private int mMessageId = R.string.profile_user_phone_registered;
	private String mNotEqual;

	public NotEqualValidator(Context context, String equalText) {
		super(context);
		mNotEqual = equalText;
	}

	public NotEqualValidator(Context context, String equalText, int messageId) {
		super(context);
		mNotEqual = equalText;
		mMessageId = messageId;
	}

	@Override
	public boolean isValid(String value) throws ValidatorException {
		// The comparison is case-sensitive, so with "abc" stored, "ABC" passes and "abc" fails.
		return
				!mNotEqual.equals(value);
	}

	@Override
	public String getMessage() {
		return mContext.getString(mMessageId);
	}
}
