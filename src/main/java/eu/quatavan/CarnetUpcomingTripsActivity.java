package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.carnet.CarnetUpcomingTripsFragment;

/**
 * Upcoming trips of the user's carnet in CarnetUpcomingTripsFragment.
 */
public class CarnetUpcomingTripsActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && !isFinishing()) {
            Fragment fragment = new CarnetUpcomingTripsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }
}
