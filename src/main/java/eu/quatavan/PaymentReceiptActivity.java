/*
 * Shows PaymentReceiptFragment as the whole content of the activity. The fragment receives the
 * activity's intent extras as its arguments.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.payment.PaymentReceiptFragment;

public class PaymentReceiptActivity extends BaseActionBarActivity {

    @Override
    protected int getContentLayoutResId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored state already holds the fragment, so the fragment is only added on a fresh
        // start.
        if (savedInstanceState != null || isFinishing()) {
            return;
        }

        Fragment home = new PaymentReceiptFragment();
        try {
            // If reading the extras fails, the fragment is still shown, just without arguments.
            home.setArguments(getIntent().getExtras());
        } catch(Exception ignore) {
        }

        getSupportFragmentManager()
            .beginTransaction()
            .add(android.R.id.content, home)
            .commit();

    }
}
