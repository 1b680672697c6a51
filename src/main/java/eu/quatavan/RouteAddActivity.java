/*
 * Hosts route adding as a single RouteAdd2Fragment placed straight into the window's content view,
 * with the launch extras as its arguments. That fragment decides first what the back key does.
 */
package eu.quatavan;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.routeadd.RouteAdd2Fragment;

public class RouteAddActivity extends BaseActionBarActivity {

    /**
     * Extra keys prefixed with this class's canonical name, so they can't clash with extras keyed
     * by other screens.
     */
    public static final String KEY_LOCATION_FROM = RouteAddActivity.class.getCanonicalName() + ".KEY_LOCATION_FROM";
    public static final String KEY_LOCATION_TO = RouteAddActivity.class.getCanonicalName() + ".KEY_LOCATION_TO";

    private Fragment mRouteAddFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // After a recreation the fragment manager already holds the fragment in
        // android.R.id.content, so a new one is created, given the extras and added only when none
        // is found.
        mRouteAddFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mRouteAddFragment == null) {
            mRouteAddFragment = new RouteAdd2Fragment();
            try {
                Bundle extras = getIntent().getExtras();
                mRouteAddFragment.setArguments(extras);
            } catch (Exception e) { /* NOP */ }
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mRouteAddFragment)
                    .commit();
        }
    }

    @Override
    protected int getContentLayoutResId() {
        // No content layout id; the fragment fills android.R.id.content instead.
        return 0;
    }

    @Override
    public void onBackPressed() {
        // send back to current fragment
        if (mRouteAddFragment instanceof BaseFragment.OnBackPressedFragment) {
            // The fragment returns true when it consumed back; otherwise, or when the fragment
            // can't handle back at all, the default handling runs.
            if (!((BaseFragment.OnBackPressedFragment) mRouteAddFragment).onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
