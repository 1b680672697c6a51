/*
 * Hosts the rating screen: on a first creation it adds RatingGiveFragment to R.id.content and
 * passes the launching intent's extras to it unchanged as its arguments.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.rating.RatingGiveFragment;

/**
 * Gives a rating for a reservation in RatingGiveFragment (extras KEY_RESERVATION_ID and KEY_HASH).
 */
public class RatingGiveActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null && !isFinishing()) {
            Fragment fragment = new RatingGiveFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }
}
