package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.ChooseLocationMapFragment;

/**
 * Picks a place on the map, starting at the extra KEY_POINT. ChooseLocationMapFragment returns
 * KEY_LOCATION and KEY_POINT as the result.
 */
public class ChooseLocationMapActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && !isFinishing()) {
            Fragment fragment = new ChooseLocationMapFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    protected int getAccessRestrictions() {
        // Like ChooseLocationActivity: no login needed.
        return ACTIVE_SESSION | APP_BOOTED | APP_STATUS;
    }
}
