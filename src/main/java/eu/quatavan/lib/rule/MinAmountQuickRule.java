/*
 * Saripaar quick rule that enforces a minimum on a typed amount and reports the limit in the given
 * currency.
 */
package eu.quatavan.lib.rule;

import android.content.Context;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.QuickRule;

import eu.quatavan.R;
import eu.quatavan.rest.model.common.Currency;

public class MinAmountQuickRule extends QuickRule<TextView> {

    float mValue;
    Currency mCurrency;
    public MinAmountQuickRule(int msgResId, float min, Currency currency) {
        super(msgResId);
        mValue = min;
        mCurrency = currency;
    }

    @Override
    public boolean isValid(TextView view) {
        float enteredValue = 0;
        try {
            enteredValue = Float.valueOf(view.getText().toString().replaceAll("[^0-9.,]+", "").replace(',', '.'));
        } catch (NumberFormatException e) {
        }
        // Only positive entries are checked, so an empty field or 0 passes. With min 10, "5" fails
        // and "10,00" passes.
        return !(enteredValue > 0) || enteredValue >= mValue;
    }

    @Override
    public String getMessage(Context context) {
        // Fills the [value] placeholder with the formatted minimum.
        return context.getString(R.string.amount_too_low).replace("[value]", mCurrency.format(mValue));
    }
}
