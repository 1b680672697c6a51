/*
 * Hosts a RideDetailsReservationFragment directly in the window's content view and passes the
 * launching intent's extras to it as arguments; the fragment is only added on first creation.
 */
package eu.quatavan;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.ride.RideDetailsReservationFragment;

public class ReservationDetailsActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Fields already restored
        } else if (!isFinishing()) {

            // Create fragment for reserve details
            Fragment fragment = new RideDetailsReservationFragment();

            // Create fragment arguments
            try {
                Bundle bundle = getIntent().getExtras();
                fragment.setArguments(bundle);
            } catch (Exception e) {}

            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    protected int getContentLayoutResId() {
        // No layout resource is given, because the fragment goes straight into
        // android.R.id.content.
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu stays empty.
        return true;
    }
}
