package com.evtenex.android.common.libs.validator.validator;

import android.content.Context;

import com.evtenex.android.common.libs.validator.AbstractValidator;
import com.evtenex.android.example.validator.R;

/**
 * Accepts text whose length is at least the configured minimum.
 */
public class MinLengthValidator extends AbstractValidator {

    /** Store the error message. */
    private int mErrorMessage = R.string.validator_min_length;

    /** The min length. */
    private int mMinLength = 0;


    /**
     * Base constructor.
     *
     * @param context The Android's Context.
     * @param minLength length
     */
    public MinLengthValidator(Context context, int minLength) {
        super(context);
        mMinLength = minLength;
    }

    /**
     * Base constructor.
     *
     * @param context The Android's Context.
     * @param minLength length
     * @param pErrorMessage Message used as error.
     */
    public MinLengthValidator(Context context, int minLength, int pErrorMessage) {
        super(context);
        mErrorMessage = pErrorMessage;
        mMinLength = minLength;
    }

    @Override
    public boolean isValid(String content) {
       // A null value never passes. With the default minimum of 0, any non-null text passes, even
       // an empty string. With 9, an eight-character entry fails.
       return content != null && content.length() >= mMinLength;
    }

    @Override
    public String getMessage() {
        return mContext.getString(mErrorMessage);
    }

}
