/*
 * Shows the automatic payments info dialog only while a flag in the default SharedPreferences is
 * unset, then sets the flag. Apart from that, the class passes its builder straight to InfoDialog.
 */
package eu.quatavan.model.payment.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.quatavan.R;
import eu.quatavan.model.help.InfoDialog;

public class PaymentInfoDialog extends InfoDialog {

    /**
     * Key of the flag in the default SharedPreferences; once it is true, the dialog is not shown
     * again.
     */
    private static final String KEY_SHOWN = PaymentInfoDialog.class.getCanonicalName() + ".KEY_SHOWN";

    public PaymentInfoDialog(Builder builder) {
        super(builder);
    }

    /**
     * Returns true only when the dialog was shown by this call; a null context or an already set
     * flag returns false.
     */
    public static boolean showIfNotShown(Context context) {
        if (context == null) return false;

        boolean shown = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean(KEY_SHOWN, false)) {
            Builder builder = new Builder(context)
                    .setTitle(context.getString(R.string.inonecar_automatic_payments))
                    .setSubtitle(context.getString(R.string._because_we_want_daily_commute_to_be_easy_and_hassle_free_we_developed_automatic_cashless_payments))
                    .addItem(context.getString(R.string._trip_price_is_automatically_cleared_between_driver_s_and_passenger_s_wallets))
                    .addItem(context.getString(R.string._payments_are_cleared_up_to_few_hours_after_trip_has_finished))
                    .addItem(context.getString(R.string._to_book_a_seat_as_passenger_you_need_to_have_enough_cash_in_your_wallet));
            builder.show();
            shown = true;
            // The flag is written after show and with apply, so the call does not wait for the
            // disk write.
            sharedPreferences.edit().putBoolean(KEY_SHOWN, true).apply();
        }

        return shown;
    }
}
