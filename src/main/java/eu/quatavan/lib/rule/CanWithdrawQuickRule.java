/*
 * Saripaar quick rule that checks a typed withdrawal amount with the server through
 * PaymentApi.canWithdraw, using the token passed to the constructor.
 */
package eu.quatavan.lib.rule;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.QuickRule;

import eu.quatavan.R;
import eu.quatavan.rest.model.payment.PaymentApi;

import retrofit.RetrofitError;

public class CanWithdrawQuickRule extends QuickRule<TextView> {

    String mToken;
    public CanWithdrawQuickRule(int msgResId, String token) {
        super(msgResId);
        mToken = token;
    }

    @Override
    public boolean isValid(TextView view) {
        // With no token, the amount fails before any parsing.
        if (TextUtils.isEmpty(mToken)) {
            return false;
        }
        boolean isValid = false;
        float value = 0;
        // Keeps only digits, dots and commas, then treats a comma as the decimal point: "12,50
        // EUR" becomes 12.50.
        String amount = view.getText().toString().replaceAll("[^0-9.,]+", "").replace(',', '.');
        try {
            value = Float.valueOf(amount);
        } catch (NumberFormatException e) {
            // Text with no digits leaves value at 0 and passes; leftovers that don't parse, such
            // as "1.2.3", fail.
            if (!TextUtils.isEmpty(amount)) {
                return false;
            }
        }
        // Only a positive amount goes to the server. A network error or a null response leaves it
        // failing, while zero passes without any call.
        if (value > 0) {
            try {
                PaymentApi.CanWithdrawResponse response = PaymentApi.canWithdraw(mToken, value);
                isValid = response != null && response.canWithdraw;
            } catch (RetrofitError e) {
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public String getMessage(Context context) {
        return context != null ? context.getString(R.string.payment_not_valid_withdraw_amount) : "";
    }
}
