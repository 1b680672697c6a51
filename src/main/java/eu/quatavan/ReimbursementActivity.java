/*
 * Hosts the trip pricing screen: on a first creation it adds ReimbursementFragment to R.id.content
 * and passes the launching intent's extras to it as its arguments.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.payment.ReimbursementFragment;

/**
 * Trip pricing of a route (extra Base.KEY_ROUTE_ID) in ReimbursementFragment.
 */
public class ReimbursementActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is skipped while the activity is finishing, so nothing is committed for a
        // closing screen, and on recreation, where it is restored.
        if (savedInstanceState == null && !isFinishing()) {
            Fragment fragment = new ReimbursementFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }
}
