/*
 * Runs wallet inputs that break the rules and checks that each one is refused. Every rule is
 * tested on the payments screen opened from the menu, using the dialog and snackbar helpers below.
 * The promo code WITAJ50 is applied once, so the wallet then holds 50 zł. A withdrawal of 25 zł is
 * accepted, and a second one of 50 zł is refused. The stored wallet and the transaction count then
 * show that only the promo and the accepted withdrawal were recorded.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules of the wallet: promo codes, IBAN validity, deposit and withdrawal amounts. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Test
    public void codesAccountsAndAmountsOutsideTheRulesAreRefused() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity payments = AppDriver.menu(AppDriver.launch(), R.string.menu_payments);
        // The screen opens with an info dialog that must be closed before its fields can be
        // reached.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();

        AppDriver.type(payments, R.id.promo_edit, "WIT");
        // A partial code such as "WIT" is not accepted, so the apply button stays disabled.
        assertFalse(payments.findViewById(R.id.promo_btn).isEnabled());
        assertEquals("The promo code LATO2020 has expired", promo(payments, "LATO2020"));
        AppDriver.type(payments, R.id.promo_edit, "WITAJ50");
        AppDriver.tap(payments, R.id.promo_btn);
        dialog().dismiss();
        // The first WITAJ50 succeeded and its credit dialog was dismissed, so the same code
        // entered again is refused as already used.
        assertEquals("You have already used the promo code WITAJ50", promo(payments, "WITAJ50"));

        AppDriver.tap(payments, R.id.btn_deposit);
        AppDriver.tap(payments, dialog().findViewById(R.id.minus));
        // One tap on minus in the deposit dialog leaves 10 zł. The negative button then cancels,
        // so no deposit transaction is created.
        assertEquals("10 zł", ((TextView) dialog().findViewById(R.id.amount)).getText().toString());
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();

        AppDriver.tap(payments, R.id.btn_withdraw);
        // A letter inside the number fails on its characters, before any checksum is checked.
        assertEquals(payments.getString(R.string.iban_contains_illegal_characters), iban(payments, "61109010140000071219812X74"));
        // Changing only the last digit turns a valid number into one that fails the IBAN check.
        assertEquals(payments.getString(R.string.validator_iban_valid), iban(payments, "61109010140000071219812875"));
        // The valid number is saved, and the dialog that follows is the amount dialog.
        iban(payments, "61109010140000071219812874");
        // One plus tap raises the default withdrawal of 20 zł to 25 zł, and that amount is locked.
        AppDriver.tap(payments, dialog().findViewById(R.id.plus));
        AppDriver.tap(payments, dialog().getButton(Dialog.BUTTON_POSITIVE));
        AppDriver.tap(payments, R.id.btn_withdraw);
        for (int i = 0; i < 6; i++) AppDriver.tap(payments, dialog().findViewById(R.id.plus));
        // Worked number: 20 + 6 × 5 = 50 zł. With 25 zł already locked out of 50 zł, this amount
        // is too high, and the snackbar refuses it.
        assertEquals("50 zł", ((TextView) dialog().findViewById(R.id.amount)).getText().toString());
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(payments.getString(R.string.payment_not_valid_withdraw_amount), AppDriver.snackbar(payments));

        JsonObject wallet = AppDriver.server().stored().getAsJsonArray("wallets").get(0).getAsJsonObject();
        // Balance 50.0 comes from the promo code, and locks 25.0 from the one accepted withdrawal.
        assertEquals("50.0 25.0", wallet.get("balance") + " " + wallet.get("locks"));
        // Only the promo credit and the 25 zł withdrawal are stored; the refused and cancelled
        // attempts add nothing.
        assertEquals(2, AppDriver.server().stored().getAsJsonArray("transactions").size());
    }

    /** Applies the promo code; the snackbar that refuses it. */
    private static String promo(Activity payments, String code) {
        // Following first lets the screen settle after the last dialog, so the typed code is not
        // lost.
        AppDriver.follow(payments);
        AppDriver.type(payments, R.id.promo_edit, code);
        payments.findViewById(R.id.promo_btn).performClick();
        return AppDriver.snackbar(payments);
    }

    /** Saves the account number in the IBAN dialog; the error its field shows, if any. */
    private static String iban(Activity payments, String number) {
        TextView edit = dialog().findViewById(R.id.edit);
        edit.setText(number);
        AppDriver.tap(payments, dialog().getButton(Dialog.BUTTON_POSITIVE));
        // String.valueOf yields "null" when the field shows no error.
        return String.valueOf(edit.getError());
    }

    private static AlertDialog dialog() {
        // The cast only holds while the latest dialog is an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
