/*
 * Goes through the wallet the normal way: the promo code credits 50 zł, an IBAN is saved and a 20
 * zł withdrawal is reserved. The test then saves the IBAN a second time from the options menu and
 * starts a 15 zł deposit whose payment comes back cancelled. Each step is checked on screen, and
 * the end state is checked in the server's stored wallet and transactions.
 */
package eu.quatavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The wallet from the menu: info dialog, promo code, transactions and their details, IBAN saved and saved again, withdrawal, deposit through Tpay. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    @Test
    public void promoCodeCreditsTheWalletThenMoneyIsWithdrawnAndADepositGoesUnpaid() throws Exception {
        AppDriver.storeLogin("jan.kowalski@example.com", "haslo123");
        Activity payments = AppDriver.menu(AppDriver.launch(), R.string.menu_payments);
        // The info dialog about automatic payments opens on its own with the screen and has to be
        // closed first.
        assertTrue(AppDriver.dialogTexts().contains(payments.getString(R.string.inonecar_automatic_payments)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();

        AppDriver.type(payments, R.id.promo_edit, "witaj50");
        AppDriver.tap(payments, R.id.promo_btn);
        // The code was typed in lower case, yet the credit is applied.
        assertEquals("Your wallet has been credited with 50,00 zł", AppDriver.dialogTexts().get(1));
        AppDriver.tap(payments, dialog().getButton(Dialog.BUTTON_POSITIVE));
        // The balance is now 50 zł, and the new transaction row names the code in upper case and
        // shows it as completed.
        assertTrue(AppDriver.texts(payments).containsAll(List.of("50 zł", "Promo code WITAJ50", "Completed")));

        AppDriver.tap(payments, R.id.btn_withdraw);
        TextView iban = dialog().findViewById(R.id.edit);
        iban.setText("61109010140000071219812874");
        // the user looks the number up in another app and comes back: it is still there, grouped once
        AppDriver.comeBack(payments);
        // After returning from another app, the number is grouped once: two digits, then blocks of
        // four, with no doubled spaces.
        assertEquals("61 1090 1014 0000 0712 1981 2874", iban.getText().toString());
        // The first positive button saves the IBAN and opens the amount dialog. The second
        // confirms its default amount, which reserves 20 zł.
        AppDriver.tap(payments, dialog().getButton(Dialog.BUTTON_POSITIVE));
        AppDriver.tap(payments, dialog().getButton(Dialog.BUTTON_POSITIVE));
        assertTrue(AppDriver.texts(payments).contains("50 zł\nReserved: 20 zł"));
        // the saved account number comes back as typed and saves again
        AppDriver.tapOption(payments, R.id.action_iban);
        // The saved number reopens in the same grouped form in which it was stored.
        assertEquals("61 1090 1014 0000 0712 1981 2874", ((TextView) dialog().findViewById(R.id.edit)).getText().toString());
        AppDriver.tap(payments, dialog().getButton(Dialog.BUTTON_POSITIVE));
        // Saving the number a second time, unchanged, closes the dialog without any error.
        assertFalse(dialog().isShowing());

        AppDriver.tap(payments, R.id.btn_deposit);
        AppDriver.tap(payments, dialog().findViewById(R.id.plus));
        // One plus tap makes the deposit 15 zł. Confirming it starts the Tpay payment, which comes
        // back cancelled.
        AppDriver.tap(payments, dialog().getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(payments.getString(R.string.payment_cancelled), AppDriver.dialogTexts().get(0));
        dialog().dismiss();
        // The first row of the list is the new deposit, which is still pending.
        AppDriver.tap(payments, ((RecyclerView) payments.findViewById(R.id.recycler_view)).getChildAt(0));
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().containsAll(List.of("Deposit", "15 zł", "Pending")));

        JsonObject stored = AppDriver.server().stored();
        JsonObject wallet = stored.getAsJsonArray("wallets").get(0).getAsJsonObject();
        // The IBAN is stored with its spaces. The balance stays 50.0, because the 20 zł withdrawal
        // is only locked.
        assertEquals("61 1090 1014 0000 0712 1981 2874 50.0 20.0", wallet.get("iban").getAsString() + " " + wallet.get("balance") + " " + wallet.get("locks"));
        JsonArray transactions = stored.getAsJsonArray("transactions");
        // Three transactions are stored, in order: the promo credit, the withdrawal of -20 and the
        // deposit of 15. The last two are still pending.
        assertEquals(3, transactions.size());
        assertEquals("-20.0 pending", transactions.get(1).getAsJsonObject().get("amount") + " " + transactions.get(1).getAsJsonObject().get("status").getAsString());
        assertEquals("15.0 pending", transactions.get(2).getAsJsonObject().get("amount") + " " + transactions.get(2).getAsJsonObject().get("status").getAsString());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
