/*
 * Shows UpcomingTripsFragment inside R.id.content, with the launch extras as its arguments.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.route.UpcomingTripsFragment;

public class UpcomingTripsActivity extends BaseActionBarActivity {

    private static final String TAG = "eu.quatavan.UpcomingTripsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; after a recreation the fragment manager brings the
        // fragment back, and adding again would duplicate it. A failure setting the arguments is
        // ignored.
        if (savedInstanceState == null) {
            Fragment logic = new UpcomingTripsFragment();
            try {
                Bundle extras = getIntent().getExtras();
                logic.setArguments(extras);
            } catch (Exception e) { /* NOP */ }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, logic)
                    .commit();
        }
    }

}
