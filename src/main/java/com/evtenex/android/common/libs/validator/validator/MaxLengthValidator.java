package com.evtenex.android.common.libs.validator.validator;

import android.content.Context;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.example.validator.R;

/**
 * Accepts text whose length is at most the configured maximum.
 */
public class MaxLengthValidator extends AbstractValidator {

    /** Store the error message. */
    private int mErrorMessage = R.string.validator_max_length;

    /** The max length. */
    private int mMaxLength = 9999;



    /**
     * Base constructor.
     *
     * @param context The Android's Context.
     * @param maxLength length
     */
    public MaxLengthValidator(Context context, int maxLength) {
        super(context);
        mMaxLength = maxLength;
    }

    /**
     * Base constructor.
     *
     * @param context The Android's Context.
     * @param maxLength length
     * @param pErrorMessage Message used as error.
     */
    public MaxLengthValidator(Context context, int maxLength, int pErrorMessage) {
        super(context);
        mErrorMessage = pErrorMessage;
        mMaxLength = maxLength;
    }

    @Override
    public boolean isValid(String content) {
       // A null value never passes, while an empty string passes for any maximum of zero or more.
       // With a maximum of 2, "33" passes and "331" fails.
       return content != null && content.length() <= mMaxLength;
    }

    @Override
    public String getMessage() {
        return mContext.getString(mErrorMessage);
    }

}
