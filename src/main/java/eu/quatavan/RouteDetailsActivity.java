package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.route.RouteDetailsFragment;

/**
 * Shows one route in RouteDetailsFragment. The extras (KEY_ROUTE_ID or KEY_ROUTE_CONTEXT, and
 * KEY_ROUTE_DATE) become its arguments.
 */
public class RouteDetailsActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && !isFinishing()) {
            Fragment fragment = new RouteDetailsFragment();
            // Always a bundle: the fragment writes a picked date into its arguments.
            Base.setArgsFromActivity(this, fragment);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    protected int getAccessRestrictions() {
        // Search results are shown to logged-out users too; the fragment sends them to login
        // when they reserve.
        return ACTIVE_SESSION | APP_BOOTED | APP_STATUS;
    }
}
